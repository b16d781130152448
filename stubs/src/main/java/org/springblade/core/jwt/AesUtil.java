/*
 * Stand-in for the AesUtil of SpringBlade's JWT starter (not served for this stack): AES/ECB with
 * PKCS5 padding under the shared key (16, 24 or 32 bytes), the cipher text as lower-case hex.
 * The platform stand-in (stubs/PlatformServer.java) decrypts with the same scheme.
 */
package org.springblade.core.jwt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;

public class AesUtil {

	public static String aesEncrypt(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}
}
