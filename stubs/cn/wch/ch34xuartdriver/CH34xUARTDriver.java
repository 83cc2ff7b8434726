// Stand-in for WCH's CH34x USB-UART driver (CH34xUARTDriver; no registry serves it). It finds a CH34x (vendor
// 0x1A86) among the attached USB devices, opens it and moves the bytes through its bulk endpoints with Android's
// USB host API. The line settings are kept, not sent: the chip's own register protocol is not rebuilt.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class CH34xUARTDriver {
    private static final int VENDOR_WCH = 0x1a86;

    /** Set once a device is open. */
    public UsbDeviceConnection mDeviceConnection;
    private final UsbManager manager;
    private UsbInterface intf;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private int writeTimeout = 100;
    private int readTimeout = 100;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
    }

    public UsbDevice EnumerateDevice() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_WCH) return device;
        }
        return null;
    }

    /** 0 when permission is held for the found device; -1 with no device, -2 without permission. */
    public int ResumeUsbPermission() {
        UsbDevice device = EnumerateDevice();
        if (device == null) return -1;
        return manager.hasPermission(device) ? 0 : -2;
    }

    /** 0 when a device was found and opened; -1 otherwise. */
    public int ResumeUsbList() {
        UsbDevice device = EnumerateDevice();
        if (device == null || device.getInterfaceCount() == 0) return -1;
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) return -1;
        intf = device.getInterface(0);
        if (!connection.claimInterface(intf, true)) {
            connection.close();
            return -1;
        }
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e;
            else out = e;
        }
        mDeviceConnection = connection;
        return 0;
    }

    public void CloseDevice() {
        if (mDeviceConnection != null) {
            mDeviceConnection.releaseInterface(intf);
            mDeviceConnection.close();
        }
        mDeviceConnection = null;
    }

    public boolean UartInit() {
        return mDeviceConnection != null && in != null && out != null;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return mDeviceConnection != null;
    }

    public boolean SetTimeOut(int writeTimeout, int readTimeout) {
        this.writeTimeout = writeTimeout;
        this.readTimeout = readTimeout;
        return true;
    }

    /** Bytes read within the read timeout, 0 for none. */
    public int ReadData(byte[] data, int length) {
        if (mDeviceConnection == null) return -1;
        return Math.max(0, mDeviceConnection.bulkTransfer(in, data, Math.min(length, data.length), readTimeout));
    }

    public int WriteData(byte[] data, int length) {
        if (mDeviceConnection == null) return -1;
        return mDeviceConnection.bulkTransfer(out, data, length, writeTimeout);
    }
}
