/*
 * Holds one listed device: name, type, MAC, battery, signal strength, lock state, PV/SV name-value
 * strings and a last-seen time. Constructors and updateRssi stamp ts with the current time, and
 * getTs formats it for display. clone returns a field-by-field shallow copy.
 */
package com.quamevan.hhc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Device implements Cloneable {

    public String deviceName;
    public DeviceType deviceType;
    public String mac;
    public int battery;
    public boolean needUpgrade;
    public String upgradeTips;
    public int rssi;
    public boolean locked;
    public long ts;
    public String pvName;    // PV名称(字段名)
    public String pvValue;   // PV值
    public String svName;    // SV名称(字段名)
    public String svValue;   // SV值

    /**
     * Defaults battery to 100; the other constructor leaves battery at 0.
     */
    public Device(){
        this.battery = 100;
        this.needUpgrade = false;
        this.rssi = 0;
        this.locked = false;
        this.ts = System.currentTimeMillis();
    }

    public Device(String deviceName, DeviceType deviceType, String mac, int rssi, boolean locked) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.mac = mac;
        this.rssi = rssi;
        this.locked = locked;
        this.ts = System.currentTimeMillis();
    }

    /**
     * Shallow copy: reference fields such as deviceType and the strings are shared with the
     * original.
     */
    @Override
    public Device clone() {
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Also refreshes ts, so getTs shows when the signal was last updated.
     */
    public void updateRssi(int rssi, boolean locked) {
        this.rssi = rssi;
        this.locked = locked;
        this.ts = System.currentTimeMillis();
    }

    public String getMac() {
        return mac;
    }

    public String getTs() {
        // A new formatter per call, in the default locale, giving hours, minutes and seconds only.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date(ts));
    }

    public enum DeviceType {
        USB_MODEM, BLE_MODEM, BLE_XMTR, BLE_XMTR_WIRELESS, DEMO_XMTR, REMOTE_XMTR, VIRTUAL_XMTR
    }

}
