/*
 * Encrypts phone strings of several lengths with AESUtil. It then decrypts them with the server's
 * private static decrypt method, reached by reflection, to check that both sides give back the
 * original string.
 */
package com.zenraren.aperider.login;

import com.zenraren.aperider.utils.AESUtil;

import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** AESUtil gives what the stand-in server decrypts (AES/ECB/PKCS5Padding, standard Base64). */
public class AesUtilTest extends LoginTestBase {

    @Test
    public void serverDecryptsWhatTheAppEncrypts() throws Exception {
        Method decrypt = Class.forName("com.zenraren.stubserver.OtherApi").getDeclaredMethod("decrypt", String.class);
        decrypt.setAccessible(true);
        // Lengths 1, 9, 11 and 19 cover input shorter than one 16-byte block and input longer than
        // one.
        for (String phone : new String[]{"7", "700200001", "40700200001", "0040712345678901234"}) {
            String sent = AESUtil.aesEncrypt(phone, "AES_KEY_16_CHARS");
            // The output must be standard Base64: only its alphabet, at most two padding signs,
            // and a length that is a multiple of 4. The output itself is the failure message.
            assertTrue(sent, sent.matches("[A-Za-z0-9+/]+={0,2}") && sent.length() % 4 == 0);
            assertNotEquals(phone, sent);
            // decrypt is static, hence the null receiver. The result must equal the phone exactly.
            assertEquals(phone, decrypt.invoke(null, sent));
        }
    }
}
