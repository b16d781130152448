package COM.CCB.EnDecryptAlgorithm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the CCB parameter cipher SDK (see {@link MCipherEncryptor}): decrypts the Base64
 * cipher text made with the same key. A wrong key or altered text fails with a
 * GeneralSecurityException (or garbled text).
 */
public class MCipherDecryptor {

	private final String key;

	public MCipherDecryptor(String key) {
		this.key = key;
	}

	public String doDecrypt(String cipherText) throws GeneralSecurityException, IOException {
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(cipherText.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("not Base64: " + e.getMessage());
		}
		return new String(MCipherEncryptor.cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), StandardCharsets.UTF_8);
	}
}
