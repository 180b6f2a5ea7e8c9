/*
 * Static MD5 hex digests and AES-GCM string encryption. AESEncrypt and AESDecrypt share two
 * helpers: cipher, which turns any key string into a 16-byte AES key through md5, and hex
 * encoding. The encrypted result is the hex of a random 12-byte IV followed by the GCM output, and
 * AESDecrypt splits the two apart again.
 */
package org.wellenex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要与加密：MD5（32 或 16 位十六进制）与 AES（GCM，密文为十六进制，被改动的密文解密失败）。
 */
public final class Sec {
    private Sec() {
    }

    /**
     * MD5 十六进制摘要；len 为 16 时取 32 位摘要的中间 16 位。空串与 null 得到 ""。
     */
    public static String MD5Encrypt(String s, int len) {
        if (s == null || s.isEmpty())
            return "";
        String hex = hex(md5(s.getBytes(StandardCharsets.UTF_8)));
        // Takes characters 8 to 23 of the 32-character digest.
        return len == 16 ? hex.substring(8, 24) : hex;
    }

    /**
     * AES 加密；密钥由 key 的 MD5 得出
     */
    public static String AESEncrypt(String plain, String key) {
        try {
            // A new random IV on each call makes equal plaintexts encrypt differently. It is
            // stored in front of the ciphertext so that decryption can read it back.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            // The GCM output is the plaintext length plus a 16-byte tag, so 5 bytes of UTF-8 give
            // 12 + 5 + 16 = 33 bytes, which is 66 hex characters.
            return hex(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES 解密；密文不是由同一 key 加密或被改动过时抛出 IllegalArgumentException
     */
    public static String AESDecrypt(String cipher, String key) {
        try {
            // Each byte comes from two hex characters. Malformed hex, or text too short to hold
            // the IV, raises a RuntimeException that is reported below as an
            // IllegalArgumentException.
            byte[] all = new byte[cipher.length() / 2];
            for (int i = 0; i < all.length; i++)
                all[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, 12);
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, 12, all.length - 12),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("AES: invalid cipher text", e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag, which is the 16 bytes counted in AESEncrypt.
        c.init(mode, new SecretKeySpec(md5(key.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
