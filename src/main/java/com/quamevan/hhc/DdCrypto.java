/*
 * Decrypts one versioned AES-GCM payload. The checks run in a fixed order, and each one throws
 * GeneralSecurityException: a non-empty body, version 1, key and nonce that decode as base64, a
 * 32-byte key, and a 12-byte nonce. The cipher then verifies the tag over the ciphertext and the
 * AAD.
 */
package com.quamevan.hhc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM 响应解密。密文格式：{@code ver(1) || ciphertext+tag}；
 * 密钥与 nonce 以 base64 传入。
 */
final class DdCrypto {
    static final int ENC_VERSION = 1;
    static final int KEY_BYTES = 32;
    static final int NONCE_BYTES = 12;
    /**
     * A 128-bit tag means the last 16 bytes of the payload after the version byte are the tag, not
     * plaintext.
     */
    static final int TAG_BITS = 128;

    private DdCrypto() {}

    /**
     * 解密带版本字节的密文，返回解出的明文字节。
     *
     * @throws GeneralSecurityException 任何加密层失败（版本不支持、密钥长度、nonce 长度、
     *     GCM tag 校验失败等）
     */
    static byte[] decrypt(byte[] payload, String keyB64, String nonceB64, String aad)
            throws GeneralSecurityException {
        // A 1-byte payload holds only the version byte and no ciphertext, so it is rejected here.
        if (payload == null || payload.length <= 1) {
            throw new GeneralSecurityException("密文为空");
        }
        // The mask reads the signed byte as 0 to 255, so 0x81 becomes 129, not -127.
        int ver = payload[0] & 0xff;
        if (ver != ENC_VERSION) {
            throw new GeneralSecurityException("不支持的加密版本: " + ver);
        }
        byte[] key;
        byte[] nonce;
        try {
            // The basic decoder accepts only the standard alphabet, so URL-safe '-' or '_'
            // characters are reported as an invalid key.
            key = Base64.getDecoder().decode(keyB64);
            nonce = Base64.getDecoder().decode(nonceB64);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("密钥不是合法 base64", e);
        }
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("密钥长度不是 " + KEY_BYTES + " 字节: " + key.length);
        }
        if (nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("nonce 长度不是 " + NONCE_BYTES + " 字节: " + nonce.length);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // The AAD must be exactly the same UTF-8 bytes that were used when encrypting; any
        // difference makes doFinal fail the tag check.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // Offset 1 skips the version byte. For example, a 33-byte payload has 32 bytes of
        // ciphertext plus tag, and after the 16-byte tag is removed it yields 16 bytes of
        // plaintext.
        return cipher.doFinal(payload, 1, payload.length - 1);
    }
}
