package com.quamevan.hhc.usb;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}.
 */
public interface UsbSerialPort {

  int PARITY_NONE = 0;
  int PARITY_ODD = 1;
  int PARITY_EVEN = 2;

  UsbSerialDriver getDriver();

  /** Claims the port's interface on an opened connection. */
  void open(UsbDeviceConnection connection) throws IOException;

  void close() throws IOException;

  /** Reads what arrives within timeoutMillis; returns the byte count, 0 when nothing came. */
  int read(byte[] dest, int timeoutMillis) throws IOException;

  /** Writes all of src; returns the byte count. */
  int write(byte[] src, int timeoutMillis) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;
}
