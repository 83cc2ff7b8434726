package com.quamevan.hhc.nfc.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The tag's firmware checks AREA2 with CRC-16/CCITT (0x1021, init 0xFFFF): its check value must hold. */
public class Crc16Test {

    @Test
    public void checkValue() {
        assertEquals(0x29B1, Crc16.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0x29B1, Crc16.compute("xx123456789".getBytes(StandardCharsets.US_ASCII), 2, 9));
    }
}
