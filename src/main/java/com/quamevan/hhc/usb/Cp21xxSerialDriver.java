/*
 * Drives CP210x USB serial bridges through Android's USB host API. supports matches the vendor and
 * product IDs, and the driver makes one Port for each USB interface. A port must be opened before
 * any other call, because every transfer goes through connection(), which throws while the port is
 * closed. open claims the interface, picks bulk endpoints and sends the enable request; close
 * disables and releases it.
 */
package com.quamevan.hhc.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Silicon Labs CP210x USB-UART bridge: one port a interface, set up by vendor control requests.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {

  private static final int VENDOR_SILABS = 0x10C4;
  private static final int[] PRODUCTS = {0xEA60, 0xEA70, 0xEA71, 0xEA80};

  private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
  private static final int IFC_ENABLE = 0x00;
  private static final int SET_LINE_CTL = 0x03;
  private static final int PURGE = 0x12;
  private static final int SET_BAUDRATE = 0x1E;
  private static final int USB_TIMEOUT_MILLIS = 5000;

  private final UsbDevice mDevice;
  private final List<UsbSerialPort> mPorts = new ArrayList<>();

  static boolean supports(UsbDevice device) {
    if (device.getVendorId() != VENDOR_SILABS) return false;
    for (int p : PRODUCTS) {
      if (device.getProductId() == p) return true;
    }
    return false;
  }

  public Cp21xxSerialDriver(UsbDevice device) {
    mDevice = device;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      mPorts.add(new Port(i));
    }
  }

  @Override
  public UsbDevice getDevice() {
    return mDevice;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return mPorts;
  }

  private class Port implements UsbSerialPort {
    private final int mIndex;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    Port(int index) {
      mIndex = index;
    }

    @Override
    public UsbSerialDriver getDriver() {
      return Cp21xxSerialDriver.this;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      if (mConnection != null) throw new IOException("Already open");
      mInterface = mDevice.getInterface(mIndex);
      // Claiming comes before mConnection is set, so a failed claim leaves the port closed and
      // open can be retried.
      if (!connection.claimInterface(mInterface, true)) {
        throw new IOException("Could not claim interface " + mIndex);
      }
      mConnection = connection;
      // Bulk IN endpoints become the read endpoint and any other bulk endpoint becomes the write
      // one; if there are several, the last of each wins.
      for (int i = 0; i < mInterface.getEndpointCount(); i++) {
        UsbEndpoint ep = mInterface.getEndpoint(i);
        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (ep.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = ep;
        else mWriteEndpoint = ep;
      }
      if (mReadEndpoint == null || mWriteEndpoint == null) {
        // close() releases the claimed interface and closes the passed connection before the error
        // is thrown.
        close();
        throw new IOException("No bulk endpoints on interface " + mIndex);
      }
      control(IFC_ENABLE, 1, null);
    }

    @Override
    public void close() throws IOException {
      if (mConnection == null) return;
      // A failed disable is ignored so that the interface is still released and the connection
      // closed.
      try {
        control(IFC_ENABLE, 0, null);
      } catch (IOException ignored) {
      }
      mConnection.releaseInterface(mInterface);
      mConnection.close();
      mConnection = null;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
      int n = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
      // bulkTransfer returns a negative count on timeout or error, and read reports that as 0
      // bytes.
      return Math.max(n, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
      int n = connection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
      // A short or failed transfer is an error, so a successful return always equals src.length.
      if (n != src.length) throw new IOException("Wrote " + n + " of " + src.length + " bytes");
      return n;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // The baud rate is sent as four little-endian bytes: 9600 (0x2580) becomes 0x80, 0x25, 0x00,
      // 0x00.
      byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
      control(SET_BAUDRATE, 0, rate);
      // Line control: data bits in bits 8-15, parity in 4-7, stop bits (0 = 1, 2 = 2) in 0-3.
      int stop = stopBits == 2 ? 2 : 0;
      // Example: 8 data bits, parity 0 and 1 stop bit give (8 << 8) | 0 | 0 = 0x0800; any stopBits
      // other than 2 is sent as 0.
      control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | stop, null);
    }

    @Override
    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
      int value = (purgeReadBuffers ? 0x0A : 0) | (purgeWriteBuffers ? 0x05 : 0);
      // Asking to purge neither buffer sends no request; the method returns true whenever no
      // request fails.
      if (value != 0) control(PURGE, value, null);
      return true;
    }

    private UsbDeviceConnection connection() throws IOException {
      if (mConnection == null) throw new IOException("Port not open");
      return mConnection;
    }

    private void control(int request, int value, byte[] data) throws IOException {
      // wValue carries the setting and wIndex the interface number; a negative result from
      // controlTransfer becomes an IOException.
      int n = connection().controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, mIndex,
          data, data == null ? 0 : data.length, USB_TIMEOUT_MILLIS);
      if (n < 0) throw new IOException("Control request " + request + " failed");
    }
  }
}
