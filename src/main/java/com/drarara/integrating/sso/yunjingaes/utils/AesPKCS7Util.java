/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, and carries the binary
 * ciphertext as Base64 text. The one-argument pair uses a key and IV that Spring injects from
 * configuration into static fields, so these static methods only work once the bean has been
 * created. The three-argument pair takes the key and IV from the caller and asks for the
 * BouncyCastle provider by name. The static initializer registers that provider when the class
 * loads, before any of these methods can run.
 */
package com.drarara.integrating.sso.yunjingaes.utils;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * @Description: 云鲸加密/或解密
 **/
@Component
@RefreshScope
public class AesPKCS7Util {
    private static final String KEY_ALGORITHM = "AES";

    static {
        // The JDK's default providers do not offer the "PKCS7Padding" transformation name;
        // registering BouncyCastle makes it resolvable. A failure here is only printed, and later
        // getInstance calls would then throw inside the methods' own catch blocks.
        try {
            // BouncyCastle是一个开源的加解密解决方案，主页在http://www.bouncycastle.org/
            Security.addProvider(new BouncyCastleProvider()); // 解决java不支持PKCS7Padding
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * aes 密钥及Iv
     */
    private static String aesKey;

    /**
     * Like aesKey, this is read as UTF-8 bytes. For CBC the IV must come to exactly 16 bytes, or
     * cipher init throws.
     */
    private static String aesIv;


    /**
     * aesKey
     *
     * @param aesKey
     */
    @Value("${aes.yunjing.encode.key}")
    public void setAesKey(String aesKey) {
        // Spring calls this instance setter, but it writes a static field, so every static caller
        // shares the last injected value. Under @RefreshScope, a configuration refresh can rebuild
        // the bean and overwrite the field.
        AesPKCS7Util.aesKey = aesKey;
    }

    /**
     * aesIv
     *
     * @param aesIv
     */
    @Value("${aes.yunjing.encode.iv}")
    public void setAesIv(String aesIv) {
        AesPKCS7Util.aesIv = aesIv;
    }

    /**
     * aes 加密
     *
     * @param str
     * @return
     */
    public static String aesEncrypt(String str) {
        String result = "";
        // Missing input or configuration gives null, while a cryptographic failure inside the try
        // gives "". Callers can tell these apart, and the controller treats both as blank.
        if (str != null && aesKey != null && aesIv != null) {

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); // 创建密码器
                // The key's UTF-8 bytes must total 16, 24 or 32 bytes to select AES-128, AES-192
                // or AES-256. Any other length makes init throw, and the method returns "".
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM),
                        new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8))); // 初始化
                // PKCS7 pads to whole 16-byte blocks. For example, 7 bytes of input give 16 bytes
                // of ciphertext and a 24-character Base64 string.
                byte[] bytes = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));

                // 加密后使用BASE64编码，要不然结果是乱码
                result = new Base64().encodeToString(bytes);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns "" rather than null when the try block throws, because result keeps its
            // initial value.
            return result;

        } else {
            System.out.println("需加密内容配置参数不能为空");
            return null;
        }
    }


    /**
     * aes 解密
     *
     * @param str
     * @return
     */
    public static String aesDecrypt(String str) {
        String result = "";
        if (str != null && aesKey != null && aesIv != null) {

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM), new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));

                // 先进行Base64解码
                byte[] bytes = Base64.decodeBase64(str);
                // A wrong key or IV, or altered ciphertext, usually fails the padding check and
                // throws here. The method then returns "" instead of garbled text.
                bytes = cipher.doFinal(bytes);

                result = new String(bytes, StandardCharsets.UTF_8);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } else {
            System.out.println("需解密密内容配置参数不能为空");
            return null;
        }
    }


    /**
     * aes 加密  入参设置密钥与Iv
     *
     * @param str
     * @return
     */
    public static String aesEncrypt(String str, String aesKey, String aesIv) {
        String result = "";
        if (str != null && aesKey != null && aesIv != null) {

            try {
                // Naming "BC" makes this call depend on the static registration succeeding;
                // otherwise getInstance throws NoSuchProviderException, which is caught and gives
                // "".
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC"); // 创建密码器
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM),
                        new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8))); // 初始化
                byte[] bytes = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));

                // 加密后使用BASE64编码，要不然结果是乱码
                result = new Base64().encodeToString(bytes);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        } else {
            System.out.println("需加密内容配置参数不能为空");
            return null;
        }
    }


    /**
     * aes 解密，入参设置密钥与Iv
     *
     * @param str
     * @return
     */
    public static String aesDecrypt(String str, String aesKey, String aesIv) {
        String result = "";
        // The parameters shadow the static fields, so the injected configuration is ignored on
        // this path.
        if (str != null && aesKey != null && aesIv != null) {

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM), new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));

                // 先进行Base64解码
                byte[] bytes = Base64.decodeBase64(str);
                bytes = cipher.doFinal(bytes);

                result = new String(bytes, StandardCharsets.UTF_8);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } else {
            System.out.println("需解密密内容配置参数不能为空");
            return null;
        }
    }

    /**
     * Round-trips a sample string through the explicit-key methods. Both literals are 16 ASCII
     * characters, which gives 16 UTF-8 bytes: an AES-128 key and a valid CBC IV.
     */
    public static void main(String[] args) {
        String text = aesEncrypt("Test123", "CHANGE_ME_KEY_16","CHANGE_ME_IV_016");
        System.out.println("加密：" + text);
        text = aesDecrypt(text, "CHANGE_ME_KEY_16","CHANGE_ME_IV_016");
        System.out.println("解密：" + text);


    }


}
