/*
 * Groups the adapter event types: a BLE connected or disconnected flag, the kind of adapter a
 * connection goes to, the pairing states of an OTG remote link, and an immutable snapshot of
 * device state. The outer class has no members of its own and only serves as a namespace for these
 * nested types.
 */
package com.quamevan.hhc;

public final class AdapterEvent {
    public enum BleConnection {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * NULL means no adapter is selected; each other value names one adapter kind.
     */
    public enum ConnectionTo {
        NULL,
        LOCAL,  // 本地适配器
        REMOTE,  // 蓝牙适配器
        USB,  // USB OTG适配器
        BLE,  // BLE适配器
    }

    public enum OtgRemoteConnectionState {
        OTG_REMOTE_DISCONNECTED,  // 未连接状态
        OTG_REMOTE_CONNECTING,  // 正在进行匹配
        OTG_REMOTE_CONNECTED_SERVER,  // 已建立OTG适配器通信
        OTG_REMOTE_CONNECTED_PEER,  // 已连建蓝牙适配器通信
    }

    /**
     * Value object: every field is final and set once in the constructor, so an instance is a
     * fixed snapshot that no reader can change later.
     */
    public static class DeviceStateUpdate {
        public final int mBatteryLevel;  // 电池状态：0-100
        public final boolean mResistorState;  // 负载电阻状态，true：开，false：关
        public final boolean mPowerSwitchState;  // 电源开关状态，true：开，false：关
        public final boolean mPowerOutputState;  // 供电状态，true：开，false：关
        public final boolean mSupportLoopCurrent;  // 是否支持环路电流，true：支持，false：不支持
        public final int mLoopCurrent;  // 环路电流

        public DeviceStateUpdate(int batteryLevel,
                                 boolean resistorState,
                                 boolean powerSwitchState,
                                 boolean powerOutputState,
                                 boolean supportLoopCurrent,
                                 int loopCurrent) {
            this.mBatteryLevel = batteryLevel;
            this.mResistorState = resistorState;
            this.mPowerSwitchState = powerSwitchState;
            this.mPowerOutputState = powerOutputState;
            this.mSupportLoopCurrent = supportLoopCurrent;
            this.mLoopCurrent = loopCurrent;
        }
    }

}
