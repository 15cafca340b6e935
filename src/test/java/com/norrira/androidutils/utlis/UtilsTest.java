/*
 * Checks the string, digest, key derivation and time helpers against fixed values and round trips.
 */
package com.norrira.androidutils.utlis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void hexIsUpperCaseRoundTripsAndKeepsNull() {
		byte[] ff = M2MStringUtils.hexStringToByteArray("ffffffffffffffff");
		assertEquals("FFFFFFFFFFFFFFFF", M2MStringUtils.byteArrayToHexString(ff));
		// Lower- and upper-case input both parse, and 0x80 becomes a negative Java byte.
		assertArrayEquals(new byte[] {0x00, 0x7F, (byte) 0x80, 0x0A}, M2MStringUtils.hexStringToByteArray("007F800a"));
		// Null passes through both ways as null.
		assertNull(M2MStringUtils.byteArrayToHexString(null));
		assertNull(M2MStringUtils.hexStringToByteArray(null));
	}

	@Test
	public void utf8TextRoundTripsThroughHex() {
		String hex = M2MStringUtils.utf8Str2HexStr("门锁 A");
		assertEquals("E997A8E994812041", hex);
		assertEquals("门锁 A", M2MStringUtils.hexStr2Utf8Str(hex));
	}

	@Test
	public void md5AndPbkdf2() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.getMD5String("abc"));
		// Only length, repeatability and sensitivity to the first argument are checked, not fixed
		// output bytes.
		byte[] a = SecureMessage.DerivePBKDF2("1700000000", "master");
		assertEquals(32, a.length);
		assertArrayEquals(a, SecureMessage.DerivePBKDF2("1700000000", "master"));
		assertFalse(Arrays.equals(a, SecureMessage.DerivePBKDF2("1700000001", "master")));
	}

	@Test
	public void unixTimeGoesToTheLockLittleEndian() {
		byte[] data = M2MTimeUtils.unixTime2BleData(0x5F5E1234L);
		// The value is written least significant byte first into a 12-byte array whose last eight
		// bytes stay zero.
		assertArrayEquals(new byte[] {0x34, 0x12, 0x5E, 0x5F, 0, 0, 0, 0, 0, 0, 0, 0}, data);
	}
}
