/*
 * The key string's UTF-8 bytes are used directly as the AES key, so they must be a length AES
 * accepts (16, 24 or 32 bytes). A wrong key length, an unavailable cipher or a null argument is
 * caught, its stack trace printed, and null returned.
 */
package com.zenraren.aperider.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密 (AES/ECB/PKCS5Padding, 密钥为给定字符串的字节, 结果为标准 Base64)
 */
public class AESUtil {

    public static String aesEncrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] bytes = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
