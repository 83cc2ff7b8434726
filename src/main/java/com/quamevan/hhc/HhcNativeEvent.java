/*
 * Payload classes for events about device links, scans, restarts and bus state. Their constructors
 * are package-private, so only code in this package can create them. Most fields are final, but
 * FoundDeviceEvent and HartL2ChannelStateChange expose mutable public fields. DualMasterFound and
 * BusBusyEvent carry no data, and HhcApp subscribes to DualMasterFound to show a one-time toast.
 */
package com.quamevan.hhc;

public class HhcNativeEvent {

    public static class DeviceRestartingEvent {
        public final boolean restarting;
        DeviceRestartingEvent(boolean restarting) { this.restarting = restarting; }
    }

    public static class BurstModeEvent {
        public final int onOff;
        /**
         * The array is stored as passed, not copied, so the creator and every receiver hold the
         * same bytes.
         */
        public final byte[] uid;
        public final int command;

        BurstModeEvent(int onOff, byte[] uid, int command) {
            this.onOff = onOff;
            this.uid = uid;
            this.command = command;
        }
    }

    public static class BusBusyEvent {
    }
    public static class DualMasterFound {
    }

    public static class DdActionFinish {
        public final int mitId;
        DdActionFinish(int mitId) {
            this.mitId = mitId;
        }
    }

    public static class MitStateChange {
        public final int mitId;
	    MitStateChange(int mitId) {
            this.mitId = mitId;
        }
    }

    public static class BusyStateChange {
        public final boolean busyState;
	    BusyStateChange(boolean busyState) {
            this.busyState = busyState;
        }
    }

    public static class OnlineStateChange {
        public final boolean onlineState;
	    OnlineStateChange(boolean onlineState) {
            this.onlineState = onlineState;
        }
    }

    public static class ScanStateChange {
        public final boolean scanState;
        public final int scanAddress;
        ScanStateChange(boolean scanState, int scanAddress) {
            this.scanState = scanState;
            this.scanAddress = scanAddress;
        }
    }

    public static class DdNameResolved {
        public final int mfg;
        public final int devType;
        public final int devRev;
        public final String mfrName;
        public final String model;
        DdNameResolved(int mfg, int devType, int devRev, String mfrName, String model) {
            this.mfg = mfg;
            this.devType = devType;
            this.devRev = devRev;
            this.mfrName = mfrName;
            this.model = model;
        }
    }

    public static class FoundDeviceEvent {
        /**
         * These fields are public and not final, so receivers can change them after construction.
         */
        public byte[] uid;
        public String tag;
        public int address;

        public String hartDd;
        public String shortDd;

        public int mfg;
        public int devType;
        public int devRev;
        public int universalRev;

        FoundDeviceEvent(int address, byte[] uid, String tag, String hartDd, String shortDd, int mfg, int devType, int devRev, int universalRev) {
            this.uid = uid;
            this.tag = tag;
            this.address = address;
            this.hartDd = hartDd;
            this.shortDd = shortDd;
            this.mfg = mfg;
            this.devType = devType;
            this.devRev = devRev;
            this.universalRev = universalRev;
        }
    }

    public static class HartL2ChannelStateChange {
        /**
         * A mutable public flag, unlike the final fields of the other state events.
         */
        public boolean opened;
        HartL2ChannelStateChange(boolean opened) {
            this.opened = opened;
        }
    }

    public static class HartL2UdpChannelStateChange {
        /**
         * Channel state codes; only CONNECT_REFUSE keeps an error code.
         */
        public final static int DISCONNECTED = 0;
        public final static int CONNECTED = 1;
        public final static int CONNECTING = 2;
        public final static int CONNECT_REFUSE = 3;

        public final int channelState;
        public final int errorCode;

        HartL2UdpChannelStateChange(int channelState, int errorCode) {
            this.channelState = channelState;
            // Keeps errorCode only for CONNECT_REFUSE and sets it to 0 otherwise, so (CONNECTED,
            // 5) gives 0 while (CONNECT_REFUSE, 5) keeps 5.
            if (channelState == CONNECT_REFUSE) {
                this.errorCode = errorCode;
            }
            else {
                this.errorCode = 0;
            }
        }
    }

}
