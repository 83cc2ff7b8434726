/*
 * Reads and writes an ISO 15693 tag's memory through Android's NfcV, sending one raw command frame
 * per 4-byte block. Each public read or write connects, runs its block loop and closes in a
 * finally block, so calls stay independent and a failure still releases the tag. AREA2 access
 * first sends Present Password on the same connection and then the block commands, while AREA1 is
 * read without it. The cmd method builds every frame, and every reply goes through checkError,
 * which turns an error status or an empty reply into an IOException.
 */
package com.quamevan.hhc.nfc.nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import com.quamevan.hhc.nfc.util.Hex;

import java.io.IOException;
import java.util.Arrays;

/**
 * 真实标签（NfcV / ISO 15693）的 {@link NfcDataSource} 实现。
 * <pre>
 *   命令               码     payload
 *   Read Single Block  0x20   [block] → [status, data×4]
 *   Write Single Block 0x21   [block, data×4] → [status]
 *   Present Password   0xB3   [mfgCode, pwdId, pwd(8)] → [status]
 * </pre>
 * <ul>
 *   <li>AREA1（block 0x00–0x0F）：直接读，无需密码。</li>
 *   <li>AREA2（block 0x10–0x7F）：读/写前先 Present Password。</li>
 * </ul>
 */
public class RealNfcSource implements NfcDataSource {

    private static final String TAG = "HHC_NFC";

    /** Present Password 命令码。 */
    private static final int CMD_PRESENT_PASSWORD = 0xB3;

    private static final int CMD_READ_SINGLE_BLOCK = 0x20;
    private static final int CMD_WRITE_SINGLE_BLOCK = 0x21;

    /** 命令 flags 字节。 */
    private static final byte FLAGS = 0x02;

    /** 自定义命令中紧跟命令码的 IC 制造商码。 */
    private static final byte IC_MFG_CODE = 0x02;

    /**
     * Connected only while one public read or write runs; each of those methods opens and closes
     * it itself.
     */
    private final NfcV tag;
    /**
     * Captured once at construction; presentPassword uses it only for logging.
     */
    private final byte[] uid;

    public RealNfcSource(NfcV tag) {
        this.tag = tag;
        this.uid = tag.getTag().getId(); // 识别该卡的唯一 UID
    }

    @Override
    public byte[] getUid() {
        // Returns a clone so callers cannot change the stored UID.
        return uid.clone();
    }

    /** AREA1：块 0x00–0x0F，无需密码。 */
    @Override
    public byte[] readArea1() throws IOException {
        // 16 blocks of 4 bytes give a 64-byte AREA1, with block n stored at offset 4n.
        byte[] area1 = new byte[16 * RealNfcConfig.BLOCK_SIZE];
        tag.connect();
        try {
            for (int block = 0; block < 16; block++) {
                byte[] data = readBlock(block);
                System.arraycopy(data, 0, area1,
                        block * RealNfcConfig.BLOCK_SIZE, RealNfcConfig.BLOCK_SIZE);
            }
        } finally {
            closeQuietly();
        }
        return area1;
    }

    @Override
    public byte[] readArea2() throws IOException {
        byte[] area2 = new byte[RealNfcConfig.AREA2_BLOCK_COUNT * RealNfcConfig.BLOCK_SIZE];
        tag.connect();
        try {
            // 一次会话内 present 一次密码，随后逐块读取。
            presentPassword(RealNfcConfig.AREA2_PWD_ID, RealNfcConfig.AREA2_PASSWORD);
            for (int i = 0; i < RealNfcConfig.AREA2_BLOCK_COUNT; i++) {
                // Index i maps to block 16 + i, so offsets 0..3 come from block 16 and offsets
                // 444..447 from block 127.
                int block = RealNfcConfig.AREA2_FIRST_BLOCK + i;
                byte[] data = readBlock(block);
                System.arraycopy(data, 0, area2, i * RealNfcConfig.BLOCK_SIZE, RealNfcConfig.BLOCK_SIZE);
            }
        } finally {
            // If any block fails, the exception propagates, the partly filled buffer is dropped
            // and the tag is still closed.
            closeQuietly();
        }
        return area2;
    }

    /** 把 448 字节数据逐块写回 AREA2；写之前先 Present Password 一次。 */
    @Override
    public void writeArea2(byte[] area2) throws IOException {
        // The length is checked before connecting, so a wrong-size array never reaches the tag;
        // 448 = 112 blocks × 4 bytes.
        if (area2 == null || area2.length != RealNfcConfig.AREA2_BLOCK_COUNT * RealNfcConfig.BLOCK_SIZE) {
            throw new IllegalArgumentException("AREA2 must be 448 bytes");
        }
        tag.connect();
        try {
            presentPassword(RealNfcConfig.AREA2_PWD_ID, RealNfcConfig.AREA2_PASSWORD);
            for (int i = 0; i < RealNfcConfig.AREA2_BLOCK_COUNT; i++) {
                int block = RealNfcConfig.AREA2_FIRST_BLOCK + i;
                byte[] data = java.util.Arrays.copyOfRange(area2,
                        i * RealNfcConfig.BLOCK_SIZE, (i + 1) * RealNfcConfig.BLOCK_SIZE);
                // Blocks are written in order; if one fails, the blocks before it stay written and
                // the rest are skipped.
                writeBlock(block, data);
            }
        } finally {
            closeQuietly();
        }
    }

    /** 读 1 个 4B 块；resp[0] 为状态，数据在 resp[1..5)。 */
    private byte[] readBlock(int block) throws IOException {
        // The frame is [flags, 0x20, block], so block 0x10 gives 02 20 10; the cast keeps only the
        // low 8 bits of block.
        byte[] resp = tag.transceive(cmd(CMD_READ_SINGLE_BLOCK, new byte[]{(byte) block}));
        // Status is checked before length, so an error reply, which may be shorter, reports its
        // error code instead of a short read.
        checkError(resp, "Read block " + block);
        if (resp.length < 1 + RealNfcConfig.BLOCK_SIZE) {
            throw new IOException("short read response for block " + block
                    + " resp=" + Hex.encodeSpaced(resp, 0, resp.length));
        }
        // A 5-byte reply [status, d0..d3] yields d0..d3, and any extra trailing bytes are ignored.
        return Arrays.copyOfRange(resp, 1, 1 + RealNfcConfig.BLOCK_SIZE);
    }

    /** 写 1 个 4B 块：[block, data(4)]。 */
    private void writeBlock(int block, byte[] data) throws IOException {
        byte[] payload = new byte[1 + RealNfcConfig.BLOCK_SIZE];
        payload[0] = (byte) block;
        // data must hold at least 4 bytes; only the first 4 are sent, after the block number.
        System.arraycopy(data, 0, payload, 1, RealNfcConfig.BLOCK_SIZE);
        byte[] resp = tag.transceive(cmd(CMD_WRITE_SINGLE_BLOCK, payload));
        checkError(resp, "Write block " + block);
    }

    /**
     * Present Password（0xB3）：解锁受保护的分区。
     * 帧 = [flags, 0xB3, mfgCode, pwdId, pwd(8)]。
     */
    private void presentPassword(int pwdId, byte[] password) throws IOException {
        // Payload is [pwdId, 8 password bytes]; the copy length comes from the config array, so a
        // shorter password makes arraycopy throw.
        byte[] payload = new byte[1 + RealNfcConfig.AREA2_PASSWORD.length];
        payload[0] = (byte) pwdId;
        System.arraycopy(password, 0, payload, 1, RealNfcConfig.AREA2_PASSWORD.length);
        // With the manufacturer code the frame is 12 bytes: flags, 0xB3, mfgCode, pwdId and the 8
        // password bytes.
        byte[] cmd = cmd(CMD_PRESENT_PASSWORD, payload, true);
        // The log shows the header bytes and UID, and prints a fixed placeholder instead of the
        // password.
        android.util.Log.i(TAG, "Present Password (non-addr): flags=0x" + Integer.toHexString(cmd[0] & 0xFF)
                + " cmd=0x" + Integer.toHexString(cmd[1] & 0xFF)
                + " mfg=0x" + Integer.toHexString(cmd[2] & 0xFF)
                + " tagUid=" + Hex.encode(uid)
                + " pwdNum=0x" + Integer.toHexString(pwdId & 0xFF) + " pwd=<8B masked>");
        byte[] resp = tag.transceive(cmd);
        android.util.Log.i(TAG, "Present Password resp="
                + (resp == null ? "null" : Hex.encodeSpaced(resp, 0, resp.length)));
        checkError(resp, "Present Password");
    }

    /** 构建命令帧：[flags, command, payload…]。 */
    private byte[] cmd(int command, byte[] payload) {
        return cmd(command, payload, false);
    }

    /** 构建命令帧。{@code withMfgCode=true} → [flags, command, mfgCode, payload…]。 */
    private byte[] cmd(int command, byte[] payload, boolean withMfgCode) {
        // A null payload counts as empty and gives a 2-byte frame of flags and command only.
        int plen = payload == null ? 0 : payload.length;
        byte[] req = new byte[2 + (withMfgCode ? 1 : 0) + plen];
        req[0] = FLAGS;
        req[1] = (byte) command;
        int off = 2;
        if (withMfgCode) {
            req[2] = IC_MFG_CODE;
            off = 3;
        }
        if (plen > 0) System.arraycopy(payload, 0, req, off, plen);
        return req;
    }

    /** 解析标签响应首字节：bit0=Error_flag。 */
    private static void checkError(byte[] resp, String what) throws IOException {
        if (resp == null || resp.length < 1) {
            throw new IOException(what + ": empty NFC response");
        }
        // Bit 0 of the first byte is the error flag; the other bits do not affect the outcome.
        if ((resp[0] & 0x01) != 0) {
            throw new IOException(what + ": " + describe(resp));
        }
    }

    /** 人类可读响应描述（'error 0x…' + 空格 hex），用于诊断信息。 */
    private static String describe(byte[] resp) {
        if (resp == null) {
            return "resp=null";
        }
        String hex = Hex.encodeSpaced(resp, 0, resp.length);
        if ((resp[0] & 0x01) != 0) {
            // The second byte is reported as the code in lowercase without padding, so reply 01 0F
            // gives "error 0xf resp=01 0F"; a 1-byte error reply reports 0x0.
            return "error 0x" + Integer.toHexString(resp.length > 1 ? (resp[1] & 0xFF) : 0) + " resp=" + hex;
        }
        return "resp=" + hex + " (len=" + resp.length + ")";
    }

    private void closeQuietly() {
        try {
            // A close failure is swallowed so it neither replaces an exception already thrown in
            // the try block nor fails a read or write that has completed.
            tag.close();
        } catch (IOException ignored) {
        }
    }
}
