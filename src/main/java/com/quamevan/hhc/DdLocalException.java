/*
 * IOException marker that DdLoadError reports as a missing built-in DD, ranked above integrity and
 * network causes.
 */
package com.quamevan.hhc;

import java.io.IOException;

final class DdLocalException extends IOException {
    DdLocalException(String message) {
        super(message);
    }

    DdLocalException(String message, Throwable cause) {
        super(message, cause);
    }
}
