/*
 * Unit checks of the lock's BLE crypto and record parsing with no link involved. They cover
 * M2MBLEMessage encrypt, decrypt and MAC round trips with their rejection cases, mobile-key text
 * bound to a lock address, M2MLog decoding for lock types 12 and 10 with CmdType mapping, and
 * M2MLock.parseStatus from a byte array or a characteristic. ltk and nonce come from DKGen on
 * fixed strings, so every run uses the same keys.
 */
package com.norrira.stcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norrira.stcontrol.M2MBLEController.CmdType;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {
	private final M2MBLEMessage msg = M2MBLEMessage.getInstance();
	/**
	 * M2MLock derives the same bytes from its last constructor argument "admin", as the getLTK
	 * check in the status test shows.
	 */
	private final byte[] ltk = msg.DKGen("admin");
	private final byte[] nonce = msg.DKGen("nonce");

	private static BluetoothGattCharacteristic characteristic(byte[] value) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		ch.setValue(value);
		return ch;
	}

	@Test
	public void packetRoundTripKeepsCounterAndTypeLittleEndian() {
		byte[] plain = new byte[16];
		plain[0] = 0x02; plain[1] = 0x01;            // counter 0x0102
		plain[2] = (byte) 0x8E; plain[3] = 0x00;     // type 0x8E, unsigned
		plain[4] = 0x2A;
		// One 16-byte block in gives 16 bytes out, plus a 4-byte MAC over the ciphertext.
		byte[] ct = msg.encryptMessage(plain, nonce, ltk);
		byte[] mac = msg.calculateMac(ct, nonce, ltk);
		assertEquals(16, ct.length);
		assertEquals(4, mac.length);
		assertTrue(msg.validateMac(ct, mac, nonce, ltk));
		byte[] back = msg.decryptMessage(ct, nonce, ltk);
		assertArrayEquals(plain, back);
		BluetoothGattCharacteristic fb = characteristic(back);
		// Read back as little-endian UINT16: bytes 0x02, 0x01 give 0x0102, and 0x8E, 0x00 give
		// 0x8E with no sign extension.
		assertEquals(0x0102, (int) fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
		assertEquals(0x8E, (int) fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2));
		// A new mobile key derived from a nonce can be turned back into that nonce.
		byte[] mkey = msg.deriveNewMKey(nonce, ltk);
		assertArrayEquals(nonce, msg.decryptMessage(mkey, null, ltk));
	}

	@Test
	public void wrongKeyWrongNonceOrAlteredMacIsRejected() {
		byte[] ct = msg.encryptMessage(new byte[16], nonce, ltk);
		byte[] mac = msg.calculateMac(ct, nonce, ltk);
		// "Admin" differs from "admin" only in case, yet its DKGen key fails; a zero nonce, one
		// flipped MAC bit or one flipped ciphertext bit each fail as well.
		assertFalse(msg.validateMac(ct, mac, nonce, msg.DKGen("Admin")));
		assertFalse(msg.validateMac(ct, mac, new byte[16], ltk));
		byte[] altered = mac.clone();
		altered[3] ^= 1;
		assertFalse(msg.validateMac(ct, altered, nonce, ltk));
		byte[] ct2 = ct.clone();
		ct2[0] ^= 1;
		assertFalse(msg.validateMac(ct2, mac, nonce, ltk));
		// Decrypting under the wrong key does not give back the original plaintext.
		assertFalse(Arrays.equals(new byte[16], msg.decryptMessage(ct, nonce, msg.DKGen("Admin"))));
	}

	@Test
	public void sharedMobileKeyOpensOnlyWithItsLockAddress() {
		// encryptmKey binds the caret-separated text to the lock address: only that address
		// decrypts it, and a malformed ciphertext gives null instead of throwing.
		String text = "Tom^AA:BB:CC:DD:EE:FF^00112233445566778899AABBCCDDEEFF^3^-1^12";
		String enc = msg.encryptmKey("AA:BB:CC:DD:EE:FF", text);
		assertEquals(text, msg.decryptmKey("AA:BB:CC:DD:EE:FF", enc));
		assertNull(msg.decryptmKey("AA:BB:CC:DD:EE:00", enc));
		assertNull(msg.decryptmKey("AA:BB:CC:DD:EE:FF", "zz"));
	}

	@Test
	public void logRecordsDecodePerLockTypeAndCmdTypeRoundTrips() {
		// type 12: id 0x0102, time 0x5F5E1234, key 200 (fingerprint), unlock, fingerprint 7
		byte[] raw12 = {0x02, 0x01, 0x34, 0x12, 0x5E, 0x5F, (byte) 200, 2, 7};
		// Little-endian fields: bytes 0-1 hold the id, 2-5 the time, then one byte each for key,
		// command and extra.
		M2MLog log = new M2MLog(raw12, 12);
		assertEquals(0x0102, log.mLogId);
		assertEquals(0x5F5E1234L, log.mTimeStp);
		assertEquals(200, log.mKeyId);
		assertEquals(CmdType.CMDTYPE_UNLOCK, log.mCmdType);
		assertEquals(7, log.mFingerprintId);
		assertArrayEquals(raw12, log.mOrigLog);
		assertEquals("", log.mKeyComment);

		// type 10: 16-bit key id 0x012C, card slot 9
		byte[] raw10 = {0x05, 0x00, 0x01, 0x00, 0x00, 0x00, 0x2C, 0x01, (byte) 0x81, 9};
		// Type 10 records are one byte longer because the key id takes two bytes at 6-7, followed
		// by command 0x81 and slot 9.
		log = new M2MLog(raw10, 10);
		assertEquals(0x012C, log.mKeyId);
		assertEquals(CmdType.CMDTYPE_ILLEGAL_TRIES, log.mCmdType);
		// Slot 9 is reported as mRfidFlash only for key id 202; with key id 0x012C it stays 0.
		assertEquals(0, log.mRfidFlash);
		raw10[6] = (byte) 202; raw10[7] = 0;
		assertEquals(9, new M2MLog(raw10, 10).mRfidFlash);

		// Every CmdType survives getCmdID and the six-argument constructor. The id from
		// getUnknownCmdType maps to a null mCmdType yet comes back unchanged, and command byte
		// 0x77 in a type 12 record decodes the same way.
		for (CmdType type : CmdType.values()) {
			log.mCmdType = type;
			assertEquals(type, new M2MLog(1, 0, 1, null, "", log.getCmdID()).mCmdType);
		}
		M2MLog unknown = new M2MLog(1, 0, 1, null, "", M2MLog.getUnknownCmdType());
		assertNull(unknown.mCmdType);
		assertEquals(M2MLog.getUnknownCmdType(), unknown.getCmdID());
		assertEquals(M2MLog.getUnknownCmdType(), new M2MLog(new byte[] {1, 0, 0, 0, 0, 0, 1, 0x77, 0}, 12).getCmdID());
	}

	@Test
	public void parseStatusReadsBothFormsAndChecksValidity() {
		M2MLock lock = new M2MLock("AA:BB:CC:DD:EE:FF", "door", 12, 1, "admin");
		assertArrayEquals(ltk, lock.getLTK());
		// Only bytes 2 and 4-6 are set: byte 4 holds the flag bits, byte 5 the battery level and
		// byte 6 the lock app version.
		byte[] status = new byte[16];
		status[2] = 5;
		status[4] = M2MBLEProtocol.STATUS_MOTOR_ON | M2MBLEProtocol.STATUS_HOME_MODE;
		status[5] = 80;
		status[6] = 12;
		lock.parseStatus(status);
		assertTrue(lock.mMotorOn && lock.mHomeMode && lock.isStatusValid());
		assertFalse(lock.mLocked || lock.mAlarmOn || lock.mRTCSynced || lock.mDoorOpened);
		assertEquals(80, lock.mLastBatteryLevel);
		assertEquals(12, lock.getLockAppVersion());

		// The characteristic form parses the same bytes; flags missing from byte 4 are cleared
		// rather than kept from the earlier parse.
		status[4] = M2MBLEProtocol.STATUS_LOCKED | M2MBLEProtocol.STATUS_ALARM_ON | M2MBLEProtocol.STATUS_RTC_SYNCED;
		lock.parseStatus(characteristic(status));
		assertTrue(lock.mLocked && lock.mAlarmOn && lock.mRTCSynced && lock.isStatusValid());
		assertFalse(lock.mMotorOn || lock.mHomeMode);

		// A battery byte of 200, or the flag bit 0x80 with a battery of 50, makes the status
		// invalid.
		status[5] = (byte) 200;
		lock.parseStatus(status);
		assertFalse(lock.isStatusValid());
		status[5] = 50;
		status[4] = (byte) 0x80;
		lock.parseStatus(characteristic(status));
		assertFalse(lock.isStatusValid());
	}
}
