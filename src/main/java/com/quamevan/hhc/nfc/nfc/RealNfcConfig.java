package com.quamevan.hhc.nfc.nfc;

/** 真实标签的物理布局。 */
public final class RealNfcConfig {
    /**
     * Constants only; never instantiated.
     */
    private RealNfcConfig() {
    }

    /** 每块 4 字节。 */
    public static final int BLOCK_SIZE = 4;

    /** 标签总块数。 */
    public static final int TOTAL_BLOCKS = 128;

    /** AREA2：用户数据 block 0x10–0x7F（112 块 = 448 字节）。 */
    public static final int AREA2_FIRST_BLOCK = 16;
    /**
     * 112 blocks × BLOCK_SIZE 4 = 448 bytes. RealNfcSource requires exactly this length for AREA2
     * writes.
     */
    public static final int AREA2_BLOCK_COUNT = 112;

    /** AREA2 写保护。 */
    public static final boolean AREA2_WRITE_PROTECTED = true;

    /** AREA2 读保护：Present Password 验证后解锁。 */
    public static final boolean AREA2_READ_PROTECTED = true;

    /** AREA2 的密码 ID。 */
    public static final int AREA2_PWD_ID = 2;

    /** AREA2 密码：全 0x00。 */
    public static final byte[] AREA2_PASSWORD = new byte[8];
}
