// Stand-in for FTDI's D2XX FT_Device (no registry serves it): an FTDI device opened through Android's USB host
// API. Reads queue what its bulk IN endpoint gives; writes go to its bulk OUT endpoint. The line settings are
// kept, not sent: the chip's own register protocol is not rebuilt.
package com.ftdi.j2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    private UsbDeviceConnection connection;
    private UsbInterface intf;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();

    FT_Device(UsbManager manager, UsbDevice device) {
        if (device.getInterfaceCount() == 0) return;
        UsbDeviceConnection c = manager.openDevice(device);
        if (c == null) return;
        intf = device.getInterface(0);
        if (!c.claimInterface(intf, true)) {
            c.close();
            return;
        }
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e;
            else out = e;
        }
        connection = c;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(intf);
            connection.close();
        }
        connection = null;
    }

    /** Bytes received and not yet read; takes in what the device has sent since. */
    public synchronized int getQueueStatus() {
        if (connection == null) return 0;
        byte[] buf = new byte[64];
        int n = connection.bulkTransfer(in, buf, buf.length, 10);
        if (n > 0) queue.write(buf, 0, n);
        return queue.size();
    }

    public synchronized int read(byte[] data, int length) {
        byte[] all = queue.toByteArray();
        int n = Math.min(Math.min(length, data.length), all.length);
        System.arraycopy(all, 0, data, 0, n);
        queue.reset();
        queue.write(all, n, all.length - n);
        return n;
    }

    public int write(byte[] data, int length) {
        return connection == null ? -1 : connection.bulkTransfer(out, data, length, 100);
    }

    public boolean setBaudRate(int baudRate) {
        return isOpen();
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return isOpen();
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return isOpen();
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return isOpen();
    }
}
