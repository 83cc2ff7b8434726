package com.quamevan.hhc.nfc.model;

import java.io.IOException;
import java.util.List;

/**
 * 我方设备校验器（ST25DV 芯片 + AREA1 厂商识别码），防误读第三方 tag。
 *
 * <p>校验逻辑：
 * <ol>
 *   <li>UID 为 ST 芯片：uid[0]=0xE0 且 uid[1]=0x02，或 uid[7]=0xE0 且 uid[6]=0x02（ISO 15693 + ST MFR code 0x02）</li>
 *   <li>NDEF 记录 TNF=media，MIME = application/octet-stream</li>
 *   <li>该记录 payload 内 TLV tag=0x77 数据首字节等于 0xF8</li>
 * </ol>
 */
public final class DeviceVerifier {

    /** 期望 TNF 中的 MIME type 字符串。 */
    public static final String EXPECTED_TYPE = "application/octet-stream";
    /** 期望的 TLV tag（厂商识别码，Area1 用）。 */
    public static final int MANU_ID_TLV_TAG = 0x77;
    /** 期望的 tag 数据首字节（厂商字段）。 */
    public static final byte EXPECTED_MANU_ID = (byte) 0xF8;

    /** ST ISO 15693 manufacturer code = 0x02。 */
    public static final int ST_MANUFACTURER_CODE = 0x02;

    private DeviceVerifier() {}

    public static final class NotOurDeviceException extends IOException {
        /** AREA1 原始字节，供调用方展示诊断。 */
        public final byte[] area1;
        public final int foundManuId;   // -1=unparseable
        public final String reason;

        public NotOurDeviceException(byte[] area1, int foundManuId, String reason) {
            super("not our device: " + reason);
            this.area1 = area1;
            this.foundManuId = foundManuId;
            this.reason = reason;
        }
    }

    /**
     * 非抛异常版校验。
     *
     * @param area1 AREA1 原始字节
     * @param uid   tag UID(可 null,null 跳过 UID 检查)
     */
    public static boolean isOurDevice(byte[] area1, byte[] uid) {
        // A null uid skips the chip check, and only the AREA1 manufacturer byte is tested.
        if (uid != null && !isStUid(uid)) return false;
        // manufacturerId returns 0..255 or -1. It is therefore compared with int 0xF8, not with
        // the signed byte EXPECTED_MANU_ID, whose value is -8.
        return manufacturerId(area1) == 0xF8;
    }

    /** 仅校验 AREA1 厂商识别码。 */
    public static boolean isOurDevice(byte[] area1) {
        return isOurDevice(area1, null);
    }

    /**
     * UID 是否为 ST 芯片(E0 02 ... 或按逆序 ... 02 E0)。
     *
     * @return true 表示 ST 芯片
     */
    public static boolean isStUid(byte[] uid) {
        if (uid == null) return false;
        // ISO 15693 标准前缀 E0 — 后字节 = manufacturer code
        if (uid.length >= 2 && uid[0] == (byte) 0xE0 && uid[1] == (byte) ST_MANUFACTURER_CODE) return true;
        if (uid.length >= 8 && uid[7] == (byte) 0xE0 && uid[6] == (byte) ST_MANUFACTURER_CODE) return true;
        return false;
    }

    /** UID 厂商码(找不到 0xE0 前缀时返 -1)。用于 reason 展示。 */
    private static int manufacturerCodeOf(byte[] uid) {
        if (uid == null) return -1;
        // Uses the same two positions as isStUid, but returns whatever code follows 0xE0 so the
        // reason text can show it.
        if (uid.length >= 2 && uid[0] == (byte) 0xE0) return uid[1] & 0xFF;
        if (uid.length >= 8 && uid[7] == (byte) 0xE0) return uid[6] & 0xFF;
        return -1;
    }

    /**
     * 完整校验:双层,不过抛 NotOurDeviceException 含解析诊断。
     *
     * @param area1 AREA1 原始字节
     * @param uid   tag UID(可 null,null 跳过 UID 检查)
     */
    public static void verify(byte[] area1, byte[] uid) throws NotOurDeviceException {
        // The reason text defaults to Chinese.
        verify(area1, uid, ValueCodec.LANG_ZH);
    }

    /**
     * 完整校验（多语言版 reason）。{@code lang} = {@link ValueCodec#LANG_EN} 则 reason 用英文。
     */
    public static void verify(byte[] area1, byte[] uid, String lang) throws NotOurDeviceException {
        // Layer 1: UID
        if (uid != null && !isStUid(uid)) {
            // The UID check runs first. Even when it fails, the exception still carries the AREA1
            // manufacturer ID for diagnostics. code is -1 when no 0xE0 marker is found.
            int code = manufacturerCodeOf(uid);
            throw new NotOurDeviceException(area1, manufacturerId(area1), uidNotStReason(code, lang));
        }
        // Layer 2: AREA1 manufacturer ID
        int mi = manufacturerId(area1);
        if (mi != 0xF8) {
            // -1 means no matching record or TLV was found, or parsing ran out of bounds.
            String reason = mi < 0 ? noManuIdReason(lang) : manuIdReason(mi, lang);
            throw new NotOurDeviceException(area1, mi, reason);
        }
    }

    // --- 多语言 reason 文案(LANG_ZH / LANG_EN)---

    private static String uidNotStReason(int mfrCode, String lang) {
        boolean en = ValueCodec.LANG_EN.equals(lang);
        return (en ? "UID not ST25DV (mfr code=0x" : "UID 非 ST25DV（厂商码=0x")
                + Integer.toHexString(mfrCode) + (en ? ")" : "）");
    }
    private static String noManuIdReason(String lang) {
        return ValueCodec.LANG_EN.equals(lang) ? "AREA1 has no manufacturer ID" : "AREA1 无厂商ID";
    }
    private static String manuIdReason(int mi, String lang) {
        return (ValueCodec.LANG_EN.equals(lang) ? "Manufacturer ID=0x" : "厂商ID=0x") + Integer.toHexString(mi);
    }

    /** 解析 Area1 拿 manufacturer ID（tag=0x77 首字节）。无法解析返 -1。
     *  @return [0..255] 或 -1（未找到 / 解析出错）*/
    public static int manufacturerId(byte[] area1) {
        // Fewer than 4 bytes cannot get past the 4-byte header that NdefParser skips.
        if (area1 == null || area1.length < 4) return -1;
        try {
            // Parsing is capped at 64 bytes, the AREA1 size in NfcAreas.
            List<NdefParser.Record> records = NdefParser.parse(area1, 0, Math.min(area1.length, NfcAreas.AREA1_LEN));
            for (NdefParser.Record r : records) {
                if (r.tnf == NdefParser.TNF_MEDIA && EXPECTED_TYPE.equals(r.type)) {
                    List<Tlv> tlvs = TlvParser.parse(r.payload, 0, r.payload.length);
                    for (Tlv t : tlvs) {
                        // The first tag 0x77 with at least one byte wins. An empty 0x77 value is
                        // skipped and the search continues.
                        if (t.getTag() == MANU_ID_TLV_TAG && t.getValue().length >= 1) {
                            return t.getValue()[0] & 0xFF;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            // 解析越界等同未命中
        }
        return -1;
    }
}
