/*
 * Checks UdpSocket's framing and its send-and-answer logic against a UdpPeer on loopback port
 * 7777, which echoes each datagram prefixed with 0x06. It also checks the SockUtils and Util
 * encoders and decoders on fixed byte strings. up() sets UdpSocket's static ip before taking the
 * instance, and every test shares that peer and socket. Expected frames are written as hex: a
 * fixed header, a length field, the name bytes, the Z padding and the payload.
 */
package com.selrorel.hbwaterclean.socketUDP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.UdpPeer;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One peer for the class (the port is not free at once after a stop); the silent-peer test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UdpTest {
	/**
	 * Twenty-eight hex zeros, fourteen zero bytes, which follow the name field in every expected
	 * frame.
	 */
	static final String Z = "0000000000000000000000000000";
	static UdpPeer peer;
	static UdpSocket udp;

	@BeforeClass
	public static void up() throws Exception {
		peer = UdpPeer.start(7777);
		UdpSocket.ip = InetAddress.getByName("127.0.0.1");
		udp = UdpSocket.getInstance(null);
	}

	@AfterClass
	public static void down() {
		peer.stop();
	}

	/**
	 * Two upper-case hex digits per byte, so {0x5E, (byte) 0xAB} gives "5EAB".
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	@Test(timeout = 20000)
	public void aLostReplyToTheFirstCodeRequestIsNoAnswer() {
		// A muted peer takes the datagram without replying, so the request must come back false,
		// within the 20 s timeout; the finally block unmutes the peer so later tests get answers
		// even if this one fails.
		peer.mute = true;
		try {
			assertFalse(udp.sendYangzhengma("1234"));
		} finally {
			peer.mute = false;
		}
	}

	@Test
	public void controlPacketIsSentAndTheReplyComesBackAsHex() {
		// Worked frame: header 5E01C000, then 0200, the two-byte command length with the low byte
		// first, then ABC as ASCII 414243, the padding and the command itself.
		String p = "5E01C000" + "0200" + "414243" + Z + "0a0b";
		assertEquals(p, UdpSocket.Package("0a0b", "ABC"));
		// The reply is the peer's 06 plus the echoed packet in upper case, so the lowercase 0a0b
		// comes back as 0A0B.
		assertEquals("06" + p.toUpperCase(), udp.sendMsg("0a0b", "ABC"));
	}

	@Test
	public void codeRequestIsAnswered() {
		// The code 1234 is sent as ASCII 31323334 between the header and the padding.
		assertEquals("5E01C0000022" + "31323334" + Z, UdpSocket.GetValidate("1234"));
		assertTrue(udp.sendYangzhengma("1234"));
	}

	@Test
	public void rawSendsAndAnAlarm() throws Exception {
		assertEquals("065EAB", udp.sendMsg2(new byte[] { 0x5E, (byte) 0xAB }));
		assertTrue(udp.sendYan(new byte[] { 1 }));
		// The pushed 0x21 waits in the socket until getAlarm reads it; if getAlarm left it there,
		// the next sendMsg2 would get it instead of 0605.
		peer.push(new byte[] { 0x21 });
		udp.getAlarm();
		assertEquals("0605", udp.sendMsg2(new byte[] { 5 }));
	}

	@Test
	public void zSilentPeerIsNoAnswer() {
		// The first request shows the peer still answers, so the false results after stop() come
		// from the silent peer alone.
		assertTrue(udp.sendYangzhengma("1234"));
		peer.stop();
		assertFalse(udp.sendYan(new byte[] { 1 }));
		assertFalse(udp.sendYangzhengma("1234"));
	}

	@Test
	public void framesAndDecoders() {
		// Inner frame: 02, command 01, 02400000, length 0100 with the low byte first, data 31,
		// then 75, the low byte of the sum 01+02+40+01+31, then 03.
		String frame = "0201024000000100" + "31" + "75" + "03";
		assertEquals("5E01C0000022" + "4142" + Z + frame, hex(SockUtils.getCommand("AB", new byte[] { 0x31 }, (byte) 1)));
		// Same frame as getCommand except the header field 001A.
		assertEquals("5E01C000001A" + "4142" + Z + frame, hex(SockUtils.getCommand2("AB", new byte[] { 0x31 }, (byte) 1)));
		// Null data gives length 0000 and no data bytes; 05+02+40 sums to 47.
		assertEquals("5E01C000000A" + "4142" + Z + "020502400000000047" + "03", hex(SockUtils.getSendCommand("AB", null, (byte) 5)));
		// F0 and 10 make the sum 0x149, and only its low byte 49 is kept.
		assertEquals("5E01C000000C" + "4142" + Z + "0205024000000200" + "F010" + "49" + "03",
				hex(SockUtils.getSendCommandByte("AB", new byte[] { (byte) 0xF0, 0x10 }, (byte) 5)));
		// The input is read as decimal character codes of two or three digits: 72 H, 101 e, 108 l,
		// 108 l, 111 o.
		assertEquals("Hello", SockUtils.asciiToString("72101108108111"));
		// 07E8 is 2024, followed by one byte each for month, day, hour, minute and second (0F is
		// 15); the month is printed without padding and the other fields with it.
		assertEquals("2024/1/02 03:04:15", Util.HexStringToTimeString("07E8010203040F"));
		// The first byte is high: 1 * 256 + 0x2C = 300.
		assertEquals(300, Util.getInt((byte) 1, (byte) 0x2C));
	}

	@Test
	public void lengthRules() {
		// A String "1" is framed the same as the byte 0x31, giving checksum 09+02+40+01+31 = 7D.
		assertEquals("5E01C000000B" + "4142" + Z + "0209024000000100" + "31" + "7D" + "03", hex(SockUtils.getSendCommand("AB", "1", (byte) 9)));
		// Characters 8 to 12 are the length field: 200 hex digits are 100 bytes, 0x0064, written
		// low byte first as 6400.
		assertEquals("6400", UdpSocket.Package(String.format("%0200d", 0), "").substring(8, 12));
		// 600 digits are 300 bytes, 0x012C, so both bytes are used: 2C01.
		assertEquals("2C01", UdpSocket.Package(String.format("%0600d", 0), "").substring(8, 12));
		assertEquals("5E01C000000E", hex(SockUtils.getSendCommand("AB", "1234", (byte) 5)).substring(0, 12));
	}
}
