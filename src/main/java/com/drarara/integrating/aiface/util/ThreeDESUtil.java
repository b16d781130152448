/*
 * Encrypts and decrypts text with 3DES in ECB mode through one shared cipher builder. Ciphertext
 * travels as Base64 text, and both public methods log the error and return null on any failure.
 */
package com.drarara.integrating.aiface.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3DES(DESede/ECB/PKCS5Padding)：密钥取前 24 字节(不足补 0)，密文 Base64
 */
public class ThreeDESUtil {

    private static final Logger log = LoggerFactory.getLogger(ThreeDESUtil.class);

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // Arrays.copyOf cuts the UTF-8 key bytes to 24 or pads them with zeros, so a 16-byte key
        // becomes 24 bytes ending in 8 zero bytes.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
        return cipher;
    }

    public static String encryptMode(String key, String data) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("3DES加密失败", e);
            return null;
        }
    }

    public static String decryptMode(String key, String data) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped ciphertext still decodes.
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("3DES解密失败", e);
            return null;
        }
    }
}
