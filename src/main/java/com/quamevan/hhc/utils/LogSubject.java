/*
 * Chooses the identifier that logs and reports attach to a device. A deviceId accepted by
 * DeviceId.isUsable wins. Otherwise a five-byte key is built from the raw UID, with kind or
 * channel bytes padding a short UID, and formatted as "UID:" plus ten upper-case hex digits. When
 * no key can be made, forDevice falls back to the app identity and meterIdOrEmpty returns an empty
 * string.
 */
package com.quamevan.hhc.utils;

import com.quamevan.hhc.login.DeviceId;

import java.util.Locale;

/**
 * 日志/上报的设备主体统一取值：DeviceId 可用则直接用，
 * 取不到再退 UID（格式 "UID:" + 5 字节 hex），最后退 "APP:"<appId>。
 */
public final class LogSubject {

    private LogSubject() {}

    /** 同下，version 取 0。 */
    public static String forDevice(String deviceId, int kind, int channel, byte[] uid) {
        return forDevice(deviceId, kind, channel, 0, uid);
    }

    /** DeviceId > "UID:"<5 字节 hex> > "APP:"<appId>。 */
    public static String forDevice(String deviceId, int kind, int channel, int version, byte[] uid) {
        if (DeviceId.isUsable(deviceId)) return deviceId;
        String key = longUidHex(kind, channel, version, uid);
        if (key != null) return "UID:" + key;
        return appId();
    }

    /** 返回 "APP:"<appId>。 */
    public static String appId() {
        // The prefix keeps app-level ids apart from device ids and "UID:" keys.
        return "APP:" + DeviceId.get();
    }

    /**
     * 只返回【设备主体】(m_id)：DeviceId > 回退 UID > 空（不退 APP）。
     */
    public static String meterIdOrEmpty(String deviceId, int kind, int channel, byte[] uid) {
        return meterIdOrEmpty(deviceId, kind, channel, 0, uid);
    }

    public static String meterIdOrEmpty(String deviceId, int kind, int channel, int version, byte[] uid) {
        if (DeviceId.isUsable(deviceId)) return deviceId;
        String key = longUidHex(kind, channel, version, uid);
        if (key != null) return "UID:" + key;
        return "";
    }

    /**
     * ≥5 字节取前 5 字节；3~4 字节且 kind>0、UID 有效时拼成 5 字节
     * （version>=7 为 [chn_hh, chn_hhid, UID 前 3 字节]，否则为 [kind, chn_hhid, UID 前 3 字节]）；其余返回 null。
     */
    private static String longUidHex(int kind, int channel, int version, byte[] uid) {
        // A null UID is treated like an invalid one and sends callers to their fallback.
        if (uid == null) return null;
        if (uid.length >= 5) return hexValid(uid, 5);
        // uidValid checks every byte of a 3- or 4-byte UID, but only the first three go into the
        // key, so a fourth byte is dropped.
        if (uid.length >= 3 && kind > 0 && uidValid(uid)) {
            byte[] k = new byte[5];
            if (version >= 7) {
                // Example: with channel 0x0105, kind 2 and uid {0x12,0x34,0x56}, version 7 gives
                // bytes 01 05 12 34 56, i.e. "0105123456", while version 6 gives 02 05 12 34 56.
                k[0] = (byte) ((channel >> 8) & 0xFF);   // chn_hh
                k[1] = (byte) (channel & 0xFF);          // chn_hhid
            } else {
                k[0] = (byte) (kind & 0xFF);             // kind
                k[1] = (byte) (channel & 0xFF);          // chn_hhid
            }
            k[2] = uid[0];
            k[3] = uid[1];
            k[4] = uid[2];
            // The built key is checked again. At version 7, channel 0 and uid 00 00 00 01 pass
            // uidValid but produce 00 00 00 00 00, so the result is null.
            return hexValid(k, 5);
        }
        return null;
    }

    /** 全0或全FF为无效/广播 UID。 */
    private static boolean uidValid(byte[] u) {
        boolean zero = true;
        boolean allf = true;
        for (byte b : u) {
            int v = b & 0xFF;
            if (v != 0x00) zero = false;
            if (v != 0xFF) allf = false;
        }
        return !(zero || allf);
    }

    /** 取前 len 字节 hex；非法（全0/全FF）或越界返回 null。 */
    private static String hexValid(byte[] u, int len) {
        if (u.length < len) return null;
        boolean zero = true;
        boolean allf = true;
        for (int i = 0; i < len; i++) {
            int v = u[i] & 0xFF;
            if (v != 0x00) zero = false;
            if (v != 0xFF) allf = false;
        }
        if (zero || allf) return null;
        StringBuilder sb = new StringBuilder(len * 2);
        // Locale.US keeps the digits ASCII and upper-case whatever the device locale.
        for (int i = 0; i < len; i++) sb.append(String.format(Locale.US, "%02X", u[i] & 0xFF));
        return sb.toString();
    }
}
