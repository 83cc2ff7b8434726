package com.quamevan.hhc.usb;

/**
 * Reports of {@link UsbHartAdapter#startScan}: a HART modem found on USB, or the scan failing
 * (no modem, or the modem unplugged).
 */
public interface UsbScanCallback {

  void onScanResult(HartUsbDevice device);

  void onScanFailed();

  /** The USB modem that a scan found. */
  class HartUsbDevice {
    public final int vendorId;
    public final int productId;
    public final String productName;

    public HartUsbDevice(int vendorId, int productId, String productName) {
      this.vendorId = vendorId;
      this.productId = productId;
      this.productName = productName;
    }
  }
}
