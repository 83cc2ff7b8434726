/*
 * Unchecked exception for USB serial errors. Each of its four constructors passes a message, a
 * cause, both or neither straight to RuntimeException.
 */
package com.quamevan.hhc.usb;

/**
 * An unchecked exception for USB serial errors.
 */
public class UsbSerialRuntimeException extends RuntimeException {

  public UsbSerialRuntimeException() {
    super();
  }

  public UsbSerialRuntimeException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }

  public UsbSerialRuntimeException(final String detailMessage) {
    super(detailMessage);
  }

  public UsbSerialRuntimeException(final Throwable throwable) {
    super(throwable);
  }

}
