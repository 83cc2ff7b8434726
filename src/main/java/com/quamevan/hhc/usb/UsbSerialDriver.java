package com.quamevan.hhc.usb;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

  /**
   * Returns the raw {@link UsbDevice} backing this port.
   */
  public UsbDevice getDevice();

  /**
   * Returns all available ports for this device.
   */
  public List<UsbSerialPort> getPorts();

}
