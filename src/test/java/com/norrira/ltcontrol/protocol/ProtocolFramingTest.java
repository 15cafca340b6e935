/*
 * Checks lock-center framing: M2MLTCtrlProtocolFactory picks a message class from a four-byte
 * little-endian type, and RelayMessage wraps a 20-byte BLE packet behind a type and a length.
 */
package com.norrira.ltcontrol.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFramingTest {
	@Test
	public void factoryDecodesLittleEndianTypes() {
		// 0x6D in the lowest byte means RelayMessage; the same byte moved up one place, a
		// three-byte array, or null all give null.
		assertTrue(M2MLTCtrlProtocolFactory.createProtocol(new byte[] {0x6D, 0, 0, 0}) instanceof RelayMessage);
		assertTrue(M2MLTCtrlProtocolFactory.createProtocol(new byte[] {0x7F, 0, 0, 0}) instanceof LogReadResponse);
		assertNull(M2MLTCtrlProtocolFactory.createProtocol(new byte[] {0, 0x6D, 0, 0}));
		assertNull(M2MLTCtrlProtocolFactory.createProtocol(new byte[] {0x6D, 0, 0}));
		assertNull(M2MLTCtrlProtocolFactory.createProtocol(null));
	}

	@Test
	public void relayMessageFramesTwentyBytePackets() {
		RelayMessage message = new RelayMessage();
		byte[] packet = new byte[20];
		packet[0] = 7;
		packet[19] = 9;
		message.setBleCmd(packet);
		byte[] frame = message.getBytes();
		// 28 = a 4-byte type 0x6D + a 4-byte length 20 + the 20-byte packet, whose first byte 7
		// follows right after the header.
		assertEquals(28, frame.length);
		assertArrayEquals(new byte[] {0x6D, 0, 0, 0, 20, 0, 0, 0, 7}, java.util.Arrays.copyOf(frame, 9));
		assertArrayEquals(packet, message.getBleCmd());
		// A five-byte packet is not kept: getBleCmd then returns 20 zero bytes, not the earlier
		// packet.
		message.setBleCmd(new byte[5]);
		assertArrayEquals(new byte[20], message.getBleCmd());
	}
}
