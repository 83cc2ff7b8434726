/*
 * IOException marker that DdLoadError spots in a cause chain and reports as an integrity error.
 */
package com.quamevan.hhc;

import java.io.IOException;

final class DdIntegrityException extends IOException {
    DdIntegrityException(String message) {
        super(message);
    }

    DdIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
