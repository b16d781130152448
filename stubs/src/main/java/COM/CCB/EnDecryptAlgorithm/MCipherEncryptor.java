package COM.CCB.EnDecryptAlgorithm;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Stand-in for the CCB (China Construction Bank) parameter cipher SDK, which no registry serves:
 * the members the CCB login controllers call. It encrypts with the key string the bank hands out
 * (Triple DES, ECB, PKCS5 padding, the first 24 bytes of the key's UTF-8 form) and answers the
 * cipher text in Base64; {@link MCipherDecryptor} reverses it with the same key.
 */
public class MCipherEncryptor {

	private final String key;

	public MCipherEncryptor(String key) {
		this.key = key;
	}

	public String doEncrypt(String plainText) throws GeneralSecurityException, UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}
}
