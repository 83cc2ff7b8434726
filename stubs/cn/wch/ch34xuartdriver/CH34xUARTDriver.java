// Stand-in for WCH's CH34x USB-UART driver (CH34xUARTDriver; no registry serves it). It drives no
// USB chip: it finds no CH34x device, so opening fails and nothing is read or written.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class CH34xUARTDriver {
    /** Set once a device is open; stays null here. */
    public UsbDeviceConnection mDeviceConnection;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
    }

    public UsbDevice EnumerateDevice() {
        return null;
    }

    /** 0 when permission is held for the found device; -1 with no device. */
    public int ResumeUsbPermission() {
        return -1;
    }

    /** 0 when a device was found and opened; -1 with no device. */
    public int ResumeUsbList() {
        return -1;
    }

    public void CloseDevice() {
        mDeviceConnection = null;
    }

    public boolean UartInit() {
        return false;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return false;
    }

    public boolean SetTimeOut(int writeTimeout, int readTimeout) {
        return false;
    }

    public int ReadData(byte[] data, int length) {
        return 0;
    }

    public int WriteData(byte[] data, int length) {
        return -1;
    }
}
