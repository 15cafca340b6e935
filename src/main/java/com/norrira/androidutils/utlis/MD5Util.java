package com.norrira.androidutils.utlis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/** MD5 of the UTF-8 bytes of the text, as hex. */
	public static String getMD5String(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return M2MStringUtils.byteArrayToHexString(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
