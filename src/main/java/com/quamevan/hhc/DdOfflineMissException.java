/*
 * Package-private IOException subtype that carries only a message string.
 */
package com.quamevan.hhc;

import java.io.IOException;

final class DdOfflineMissException extends IOException {
    DdOfflineMissException(String message) {
        super(message);
    }
}
