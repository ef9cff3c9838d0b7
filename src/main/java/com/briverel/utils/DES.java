/*
 * Both directions build a fresh Cipher from the one key constant, so calls share no cipher state.
 * encrypt turns UTF-8 bytes into Base64 text, and decrypt reverses each step.
 */
package com.briverel.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 与服务器约定的字符串加密：DES/ECB/PKCS5Padding，结果为 Base64 文本。
 */
public class DES {
    private static final String KEY = "brv8cpl!";

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec takes the first 8 bytes of the key's UTF-8 encoding.
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    /** 加密；null 原样返回 */
    public static String encrypt(String plain) {
        if (plain == null)
            return null;
        try {
            return Base64.getEncoder().encodeToString(
                    cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, checked or not, surfaces as an unchecked IllegalStateException with the
            // cause attached.
            throw new IllegalStateException(e);
        }
    }

    /** 解密；null 原样返回，不是密文时返回原文 */
    public static String decrypt(String text) {
        if (text == null)
            return null;
        try {
            // Base64 decoding errors and padding errors both fall into the catch below.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text;
        }
    }
}
