/*
 * Encrypts and decrypts login token strings with an AES-GCM key stored under a fixed alias in the
 * Android Keystore. Both directions fetch or create that key through getOrCreateKey, so no setup
 * call is needed first. encrypt puts the 12-byte IV in front of the ciphertext and Base64-encodes
 * the result, and decrypt splits that same layout apart. Both return null rather than throwing.
 */
package com.quamevan.hhc.login;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 登录令牌加密存储。
 * <p>
 * 会话态令牌不明文落盘，使用 Android Keystore 中的 AES/GCM 密钥加密
 * 后再交给调用方持久化。没有设备上的 Keystore 密钥就无法还原令牌。
 * <p>
 * 线程安全：本类无可变状态，可在任意线程调用。
 */
final class TokenStore {

    // AndroidKeyStore 中用于包裹令牌的 AES 密钥别名。密钥固定、幂等创建，
    // 故在首次 encrypt/decrypt 时按需 get-or-create 即可，无需单独的一次性初始化步骤。
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "hhc_v6_login_token";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM appends a 16-byte tag, and decrypt rejects any changed byte. Example: a 10-byte token
     * becomes 12 + 10 + 16 = 38 bytes, or 52 Base64 characters.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Also the split offset in decrypt; changing it makes already stored tokens unreadable.
     */
    private static final int IV_BYTES = 12;
    private static final String TAG = "TokenStore";

    private TokenStore() {
    }

    /**
     * 用 Keystore 密钥加密令牌。
     * 存储格式：Base64( [12 字节 IV] + 密文+tag )，AAD 留空。
     *
     * @param plain 明文令牌
     * @return Base64 密文串；plain 为 null 或加密异常时返回 null
     */
    static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed here, so the provider chooses one, and reading it back is what lets
            // it be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // 优先用 Cipher 生成的 IV；拿不到 12 字节 IV 时自生成随机 IV 后重新 init。
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != IV_BYTES) {
                iv = new byte[IV_BYTES];
                new SecureRandom().nextBytes(iv);
                // 用自生成的 IV 重新 init，确保加密时使用的 IV 与存入的一致
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            }
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            // NO_WRAP keeps the string on one line and matches the flag decrypt uses.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    /**
     * 解密由 {@link #encrypt(String)} 产出的密文。任何失败（密钥丢失、密文损坏）
     * 都返回 null 并记日志，表示登录态不可用。
     */
    static String decrypt(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            // A blob of 12 bytes or fewer has no ciphertext; input that passes but is shorter than
            // the tag still fails inside doFinal and is caught.
            if (in.length <= IV_BYTES) {
                return null;
            }
            byte[] iv = new byte[IV_BYTES];
            byte[] cipherText = new byte[in.length - IV_BYTES];
            System.arraycopy(in, 0, iv, 0, IV_BYTES);
            System.arraycopy(in, IV_BYTES, cipherText, 0, cipherText.length);

            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // doFinal checks the tag and throws on a wrong key or altered bytes; the catch turns
            // that into null.
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decrypt failed: " + e);
            return null;
        }
    }

    /**
     * 取出或创建用于令牌加密的 AES/GCM 密钥。
     * 密钥由 Keystore 托管、不可导出；不要求用户认证。
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Keystore must be loaded before entries can be read; null means no stream or
        // password.
        ks.load(null);
        // When no secret key is stored under the alias, a new one is generated, and tokens
        // encrypted under any earlier key can then no longer be decrypted.
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // 密钥不存在则新建：256 位 AES/GCM、无填充、不要求用户认证，
        // 以保证开机壳在无人操作时也能解密登录态
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        gen.init(spec);
        return gen.generateKey();
    }
}
