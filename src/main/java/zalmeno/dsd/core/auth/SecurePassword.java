package zalmeno.dsd.core.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted one-way password hash (PBKDF2 with HMAC-SHA256), given as Base64 text. The same
 * password and salt always give the same text.
 */
public class SecurePassword {

	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;

	private final byte[] salt;

	public SecurePassword(String salt) {
		this.salt = salt.getBytes(StandardCharsets.UTF_8);
	}

	public String hash(String password) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return Base64.getEncoder().encodeToString(key);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
