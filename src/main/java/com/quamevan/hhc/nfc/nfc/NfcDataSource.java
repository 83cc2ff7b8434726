/*
 * Abstracts a tag's UID, reads of both memory areas, and rewriting of the second area.
 */
package com.quamevan.hhc.nfc.nfc;

import java.io.IOException;

public interface NfcDataSource {
    byte[] getUid();

    byte[] readArea1() throws IOException;

    byte[] readArea2() throws IOException;

    void writeArea2(byte[] area2) throws IOException;
}
