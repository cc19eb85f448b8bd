/*
 * Converts text to hex and back. StringToA turns each char into two uppercase hex digits, and
 * socketExchange parses pairs of hex digits into bytes.
 */
package com.selrorel.hbwaterclean.socketUDP;

public class socketutlis {

	/** 每个字符转成其ASCII码的两位大写十六进制 */
	public static String StringToA(String content) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < content.length(); i++) {
			// Keeps only the low 8 bits of each char and pads to two digits, e.g. 'A' (65) gives
			// "41" and a tab (9) gives "09".
			String hex = Integer.toHexString(content.charAt(i) & 0xff).toUpperCase();
			sb.append(hex.length() == 1 ? "0" + hex : hex);
		}
		return sb.toString();
	}

	/** 十六进制字符串转字节数组 */
	public static byte[] socketExchange(String hex) {
		// An odd-length string loses its last digit, e.g. "0A1" yields the single byte 10.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
