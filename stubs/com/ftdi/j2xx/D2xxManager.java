// Stand-in for FTDI's D2XX Android driver (D2xxManager; no registry serves it). It drives no USB
// chip: it lists no FT232 device, and opening one gives null.
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final short FT_FLOW_NONE = 0;
    public static final byte FT_BITMODE_RESET = 0;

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

    /** Number of FTDI devices attached: none. */
    public int createDeviceInfoList(Context context) {
        return 0;
    }

    public FT_Device openByIndex(Context context, int index) {
        return null;
    }
}
