// Stand-in for FTDI's D2XX Android driver (D2xxManager; no registry serves it). It lists the FTDI devices (vendor
// 0x0403) among the attached USB devices and opens them as FT_Device, through Android's USB host API.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final short FT_FLOW_NONE = 0;
    public static final byte FT_BITMODE_RESET = 0;
    private static final int VENDOR_FTDI = 0x0403;

    private static D2xxManager instance;

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) instance = new D2xxManager();
        return instance;
    }

    private static List<UsbDevice> devices(Context context) {
        List<UsbDevice> found = new ArrayList<>();
        for (UsbDevice device : context.getSystemService(UsbManager.class).getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_FTDI) found.add(device);
        }
        return found;
    }

    /** Number of FTDI devices attached. */
    public int createDeviceInfoList(Context context) {
        return devices(context).size();
    }

    /** The index-th FTDI device, open unless the system refuses it (see FT_Device.isOpen). */
    public FT_Device openByIndex(Context context, int index) {
        List<UsbDevice> found = devices(context);
        return index < found.size() ? new FT_Device(context.getSystemService(UsbManager.class), found.get(index)) : null;
    }
}
