/*
 * Scans the UsbManager's attached devices and wraps each one that Cp21xxSerialDriver.supports
 * accepts in a new Cp21xxSerialDriver, returning them as a list. getDefaultProber always returns
 * one shared instance, which holds no state.
 */
package com.quamevan.hhc.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a known driver serves (Silicon Labs CP210x).
 */
public class UsbSerialProber {

  private static final UsbSerialProber DEFAULT = new UsbSerialProber();

  public static UsbSerialProber getDefaultProber() {
    return DEFAULT;
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> drivers = new ArrayList<>();
    // With no devices attached, the loop never runs and the result is an empty list, not null.
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (Cp21xxSerialDriver.supports(device)) {
        drivers.add(new Cp21xxSerialDriver(device));
      }
    }
    return drivers;
  }
}
