package com.norrira.androidutils.utlis;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecureMessage {
	private static final int ITERATIONS = 1000;
	private static final int KEY_BITS = 256;

	/** PBKDF2 (HMAC-SHA1) of the password with the salt; an empty array when it cannot be derived. */
	public static byte[] DerivePBKDF2(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	public static String byteArrayToHexString(byte[] data) {
		return M2MStringUtils.byteArrayToHexString(data);
	}
}
