package com.quamevan.hhc.nfc.model;

/**
 * NFC 存储区切分。
 *
 * <pre>
 * 0x0000─0x003F  AREA1 NDEF 区（64B）
 * 0x0040─0x01FF  AREA2 CFG 头 + TLV data（448B）
 * </pre>
 */
public final class NfcAreas {

    /**
     * AREA2_LEN 448 equals CfgHeader.SIZE + MAX_DATA_LEN (8 + 440). Together with AREA1, 64 + 448
     * fills TOTAL, 512 bytes.
     */
    private NfcAreas() {}

    /** AREA1 起始偏移 = 0。 */
    public static final int AREA1_OFF = 0x0000;
    /** AREA1 长度 = 64B。 */
    public static final int AREA1_LEN = 0x40;

    /** AREA2 起始偏移 = 0x0040。 */
    public static final int AREA2_OFF = 0x0040;
    /** AREA2 区长度 = 448B。 */
    public static final int AREA2_LEN = 0x01C0;  // 448 = 0x01C0

    /** 总长 = 512B。 */
    public static final int TOTAL = 0x0200;
}
