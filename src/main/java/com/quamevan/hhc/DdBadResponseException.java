/*
 * Extends IOException, so code that already handles IOException also catches it; the second
 * constructor keeps the underlying cause.
 */
package com.quamevan.hhc;

import java.io.IOException;

/**
 * 响应体无法解析时抛出的异常。
 */
final class DdBadResponseException extends IOException {
    DdBadResponseException(String message) {
        super(message);
    }

    DdBadResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
