/*
 * Builds and parses the packets of a chunked transfer exchange, keeping the session state in
 * static fields. otaInit sets the version byte and clears rxCode and completeSize,
 * otaBuildTxPacket frames one data chunk behind a 12-byte header guarded by otaCalcCrc16, and
 * otaParsRxPacket decodes a reply into rxCode and completeSize. Multi-byte header fields are
 * little-endian.
 */
package com.quamevan.hhc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OTA {
    public static int OTA_CODE_SUCCESS = 0;
    public static int OTA_CODE_TAG_ERROR = 1;
    public static int OTA_CODE_CRC_ERROR = 2;
    public static int OTA_CODE_OFFSET_ERROR = 3;
    public static int OTA_CODE_WRITE_FAILE = 4;
    public static int OTA_CODE_COMPLETE = 5;
    public static int OTA_CODE_UNKNOW = 6;
    public static int OTA_PACKET_DATA_LEN = 128;
    public static char OTA_PACKET_TAG = 0xA5;

    public static char swVer;
    public static int rxCode;
    public static int completeSize;

    public static void otaInit(char vendorSoftVersion) {
        swVer = vendorSoftVersion;
        rxCode = OTA_CODE_SUCCESS;
        completeSize = 0;
    }

    /**
     * Encodes as UTF-8, so chars above 0x7F become several bytes and the result can be longer than
     * the input.
     */
    public static byte[] otaChars2Bytes(char[] chars) {
        Charset cs = StandardCharsets.UTF_8;
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        ((Buffer) cb).flip();
        ByteBuffer bb = cs.encode(cb);
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }

    /**
     * dataLen is an end index, not a length: bytes from offset up to dataLen - 1 are covered, and
     * the register starts at 0xFFFF and is masked to 16 bits.
     */
    public static int otaCalcCrc16(byte[] data, int offset, int dataLen) {
        int crc16 = 0xFFFF;
        int buffer;
        for (int i = offset; i < dataLen; i++) {
            buffer = (char) data[i] & 0xFF;
            crc16 &= 0xFFFF;
            crc16 = (crc16 << 8 | crc16 >> 8) ^ buffer;
            crc16 ^= (char) (crc16 & 0xFF) >> 4;
            crc16 ^= (crc16 << 8) << 4;
            crc16 ^= ((crc16 & 0xff) << 4) << 1;
        }
        return crc16 & 0xFFFF;
    }

    /**
     * txPacket must hold at least 12 + dataSize bytes. Bytes 2 and 3 are zeroed first and filled
     * with the CRC afterwards, low byte first.
     */
    public static int otaBuildTxPacket(byte[] txPacket, byte[] data, int dataSize, int offset) {
        int packetLen;
        int crc16;

        txPacket[0] = (byte) OTA_PACKET_TAG;
        txPacket[1] = (byte) swVer;
        txPacket[2] = 0;
        txPacket[3] = 0;
        // Offset split little-endian, e.g. 0x012345 gives bytes 0x45, 0x23, 0x01, 0x00.
        txPacket[4] = (byte) (offset & 0xFF);
        txPacket[5] = (byte) ((offset >> 8) & 0xFF);
        txPacket[6] = (byte) ((offset >> 16) & 0xFF);
        txPacket[7] = (byte) ((offset >> 24) & 0xFF);
        txPacket[8] = (byte) (dataSize & 0xFF);
        txPacket[9] = (byte) ((dataSize >> 8) & 0xFF);
        txPacket[10] = (byte) ((dataSize >> 16) & 0xFF);
        txPacket[11] = (byte) ((dataSize >> 24) & 0xFF);

        System.arraycopy(data, 0, txPacket, 12, dataSize);
        packetLen = 12 + dataSize;
        // The CRC covers bytes 4 to packetLen - 1, i.e. offset, size and payload; for a 128-byte
        // chunk that is bytes 4 to 139.
        crc16 = otaCalcCrc16(txPacket, 4, packetLen);
        txPacket[2] = (byte) (crc16 & 0xFF);
        txPacket[3] = (byte) ((crc16 >> 8) & 0xFF);

        return packetLen;
    }

    /**
     * A reply counts only if it starts with the tag and is at least 12 bytes long; otherwise
     * rxCode becomes TAG_ERROR and completeSize keeps its previous value.
     */
    public static void otaParsRxPacket(byte[] rxPacket, int rxLen) {
        if (rxPacket[0] == (byte) OTA_PACKET_TAG && rxLen >= 12) {
            rxCode = rxPacket[4];
            // completeSize is rebuilt little-endian from bytes 8 to 11, e.g. 0x00, 0x02, 0x00,
            // 0x00 gives 512.
            completeSize = ((char) rxPacket[11] & 0xFF);
            completeSize = (completeSize << 8) + ((char) rxPacket[10] & 0xFF);
            completeSize = (completeSize << 8) + ((char) rxPacket[9] & 0xFF);
            completeSize = (completeSize << 8) + ((char) rxPacket[8] & 0xFF);
        } else {
            rxCode = OTA_CODE_TAG_ERROR;
        }
    }
}
