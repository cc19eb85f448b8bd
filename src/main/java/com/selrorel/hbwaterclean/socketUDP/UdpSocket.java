/*
 * Sends commands to one fixed server over UDP and turns each reply into upper-case hex text, two
 * characters per byte. getInstance must be called first: on its first call it builds the
 * singleton, resolves the server into the static ip and opens the shared static DatagramSocket.
 * sendMsg and sendYangzhengma build a frame from hex text, pass it through
 * socketutlis.socketExchange, send it with the reused static sendPacket and read the reply through
 * recv. sendMsg2 and sendYan send caller-built bytes and decode the reply inline. Every send and
 * receive uses the same socket, so a timeout set by one call stays in force for later receives,
 * including the one in getAlarm.
 */
package com.selrorel.hbwaterclean.socketUDP;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSocket {
	/**
	 * Server host that getInstance resolves once into ip; every outgoing packet is addressed to it
	 * on port.
	 */
	private static String ServerIp = "203.0.113.10";
	public static InetAddress ip;
	private static UdpSocket instance = null;
	private int port = 7777;
	private Context context;
	/**
	 * Shared by every method; sendYangzhengma and getAlarm open it themselves if getInstance could
	 * not.
	 */
	private static DatagramSocket sendSocket;
	private static DatagramPacket sendPacket;
	/**
	 * Receive packet reused across calls; recv gives it a fresh 1024-byte buffer each time, while
	 * sendMsg2 and sendYan replace it with a new 256-byte one.
	 */
	private DatagramPacket getPacket;
	/**
	 * Reused text of the latest reply from recv; it is cleared before each receive, so a receive
	 * that fails or times out returns an empty string instead of the previous reply.
	 */
	private StringBuffer sb;

	private UdpSocket(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call creates the instance, and later calls ignore their context; if resolving
	 * or opening fails, the error is printed and ip or sendSocket stays null.
	 */
	public static UdpSocket getInstance(Context context) {
		if (instance == null) {
			instance = new UdpSocket(context);
			if (ip == null) {
				try {
					ip = InetAddress.getByName(ServerIp);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			if (sendSocket == null) {
				try {
					sendSocket = new DatagramSocket();
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}

		return instance;
	}

	// 控制数据
	public String sendMsg(String command, String btnid){
		// For example, command "A1B2C3" gives length "0300", so the frame is "5E01C000" + "0300" +
		// the serial text from StringToA + the zero padding + "A1B2C3".
		String commands = Package(command, btnid);
 		
		byte[] buf = socketutlis.socketExchange(commands);
		
		// The packet is built once with ip and port, and later calls only swap its data, so the
		// destination stays as first set.
		if (sendPacket == null) {
			sendPacket = new DatagramPacket(buf, buf.length, ip, port);
		} else {
			sendPacket.setData(buf, 0, buf.length);
		}
		try {
			// The 3000 ms timeout governs the receive in recv; a failed send is only printed and
			// the receive still runs.
			sendSocket.setSoTimeout(3000);
			sendSocket.send(sendPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String recv = recv(sendSocket);
		return recv;
	}

	/**
	 * Waits up to 2000 ms for a reply of which at most 256 bytes are kept, and returns its hex
	 * text, or null when sending or receiving throws.
	 */
	public String sendMsg2(byte[] bys) {
		String res = null;

		try {
			DatagramPacket sendPacket = new DatagramPacket(bys, bys.length, ip,
					port);
			sendSocket.send(sendPacket);
			// 接收服务器端发送回来的数据：
			byte[]  getBuf = new byte[256]; // 定义接收的字节数组
			getPacket = new DatagramPacket(getBuf,
					getBuf.length);
			sendSocket.setSoTimeout(2000);
			// 拆包
			sendSocket.receive(getPacket);

			StringBuffer bd = new StringBuffer();

			int i;
			for (i = 0; i < getPacket.getLength(); i++) {
				int k;

				String l;

				// Masking makes the byte unsigned: byte -1 gives 255, which becomes "FF", while
				// byte 5 gives "5", which is padded to "05".
				k = getBuf[i] & 0xff; // 实际上是实现了将接收到的字节转化为无符号的整数

				l = (Integer.toHexString(k)).toUpperCase();
				if (l.length() == 1) {
					l = "0" + l;
				}
				// 不足两位数就补零。
				bd.append(l);
			}
			res = bd.toString();
			System.out.println(res + "发送回复");

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

	// 验证码请求
	public Boolean sendYangzhengma(String validate) {

		// The request is the hex header from GetValidate followed by a binary frame from
		// getSendData of type 0x82 that carries the UTF-8 bytes of validate.
		byte[] buf = socketutlis.socketExchange(GetValidate(validate));
		byte[] sendData= null;
		try {
			sendData = getSendData(validate.getBytes("UTF-8"), (byte) 0x82);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Header bytes come first and the checksummed frame follows directly after them.
		byte[] command = new byte[buf.length + sendData.length];
		System.arraycopy(buf, 0, command, 0, buf.length);
		System.arraycopy(sendData, 0, command, buf.length, sendData.length);
		if (sendSocket == null) {
			try {
				sendSocket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (sendPacket == null) {
			sendPacket = new DatagramPacket(command, command.length, ip, port);
		} else {
			sendPacket.setData(command, 0, command.length);
		}
		try {
			sendSocket.setSoTimeout(2000);
			sendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			// False comes only from a failed send; otherwise the result depends on whether recv
			// got a reply.
			return false;
		}

		// 接收服务器端发送回来的数据：
		String res = recv(sendSocket);
		// True when recv decoded at least one byte, and false on timeout, because sb was cleared
		// first.
		return res.length() > 0;
	}


	/**
	 * Returns false when sending or receiving throws, including a 2000 ms timeout; the reply text
	 * is only printed.
	 */
	public  boolean sendYan(byte[] bys) {
		boolean f=true;
		try {
			DatagramPacket sendPacket = new DatagramPacket(bys, bys.length, ip, port);
			sendSocket.send(sendPacket);
			byte[]  getBuf = new byte[256]; // 定义接收的字节数组
			getPacket = new DatagramPacket(getBuf, getBuf.length);
			sendSocket.setSoTimeout(2000);
			// 拆包
			sendSocket.receive(getPacket);
			StringBuffer bd = new StringBuffer();
			for (int i = 0; i < getPacket.getLength(); i++) {
				int k;
				String l;
				k = getBuf[i] & 0xff; // 实际上是实现了将接收到的字节转化为无符号的整数
				l = (Integer.toHexString(k)).toUpperCase();
				if (l.length() == 1) {
					l = "0" + l;
				}
				// 不足两位数就补零。
				bd.append(l);
			}
			String res = bd.toString();
			System.out.println(res + "验证回复");

		} catch (UnknownHostException e) {
			e.printStackTrace();
			f=false;
		} catch (IOException e) {
			e.printStackTrace();
			f=false;
		}

	return f;
	}
	
	
	
	/*
	 * 接收警报数据
	 */
	public void getAlarm() {
		// Blocks for one datagram under the last timeout set on the socket, or with no limit if no
		// send has set one; the decoded reply is discarded.
		if (sendSocket == null) {
			try {
				sendSocket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		recv(sendSocket);
	}

	// 接收哪个返回哪个
	private synchronized String recv(DatagramSocket sendSocket) {

		// A datagram longer than 1024 bytes is cut to this size.
		byte[] getBuf = new byte[1024]; // 定义接收的字节数组
		if (getPacket != null) {
			getPacket.setData(getBuf);
		} else {
			getPacket = new DatagramPacket(getBuf,
					getBuf.length);
		}
		// 接收服务器端发送回来的数据：
		getPacket.setPort(port);
		getPacket.setAddress(ip);
		if (sb != null) {
			sb.delete(0, sb.length());
		} else {
			sb = new StringBuffer();
		}
		try {
			sendSocket.receive(getPacket);
			int i;
			for (i = 0; i < getPacket.getLength(); i++) {
				int k;
				String l;
				k = getBuf[i] & 0xff; // 实际上是实现了将接收到的字节转化为无符号的整数
				l = (Integer.toHexString(k)).toUpperCase();
				if (l.length() == 1) {
					l = "0" + l;
				}
				// 不足两位数就补零。
				sb.append(l);
			}
			System.out.println(sb.toString());
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb == null ? null : sb.toString();

	}

	/*
	 * 获取本机WiFi的IP地址
	 * 
	 * @return ip
	 */
	private String getIp() {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// 检查wifi是否开启
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		WifiInfo wi = wm.getConnectionInfo();

		// 获取32位整型IP地址
		int ipAdd = wi.getIpAddress();

		String ip = intToIp(ipAdd);
		return ip;
	}

	private String intToIp(int address) {
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
				+ ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
	}

	/**
	 * 控制包 拼装发送内容
	 * 
	 * @param command
	 *            控制码
	 * @param seriesnumber
	 *            序列号
	 * @return 返回拼接好的内容
	 */
	// 5E01C000 + command长度 + 序列号 + 填充0 + command
	public static String Package(String command, String seriesnumber) {
		// The length is counted on command, so command must be hex text with two characters per
		// byte.
		String commandLength = getSize(command); // command长度
		String XULieHaoHex = socketutlis.StringToA(seriesnumber); // 序列号
		String ZHILING = "5E01C000" + commandLength + XULieHaoHex
				+ "0000000000000000000000000000" + command;
		return ZHILING;
	}

	/**
	 * 验证码请求
	 * 
	 * @param validate
	 * @return
	 */
	public static String GetValidate(String validate) {

		String validateHex = socketutlis.StringToA(validate); // 序列号
		// The fixed "0022" sits where Package puts the length from getSize.
		String t = "5E01C0000022" + validateHex
				+ "0000000000000000000000000000";
		return t;

	}

	/**
	 * 控制包 【用户唯一识别码】 传输包 【 JSON 命令（控接收、制命令）】 长度获取
	 * 
	 * @param command
	 * @return
	 */

	private static String getSize(String command) {
		// Gives the byte count as four hex digits, low byte first: 3 gives "0300", 26 gives
		// "1A00", and 300 gives "12c", which goes through format as "2C01"; an odd trailing
		// character is dropped.
		int s = command.length() / 2; // 传过来的是十六进制字符串，两个字符为一个字节
		String dd = Integer.toHexString(s);
		if (dd.length() == 1) {
			dd = "0" + dd + "00";
		} else if (dd.length() == 2) {
			dd = dd + "00";
		} else {
			dd = String.format("%02X%02X", Util.getLow(s), Util.getHigh(s));
		}
		return dd.toUpperCase();

	}

	/*
	 * 计算校验字节：第1字节到倒数第3字节之和取低8位
	 */
	private static byte getValidateByte(byte sendData[]) {
		int errorbyte = 0;
		// Sums indices 1 through length-3, which skips the frame head and the checksum and tail
		// slots; the cast keeps only the low 8 bits, so a sum of 0x1A3 gives 0xA3.
		for (int i = 1; i < sendData.length - 2; i++) {
			errorbyte += (Util.getInt(sendData[i]));
		}
		return (byte) errorbyte;
	}

	/*
	 * 获取含校验位的数据包
	 */
	private static byte[] getSendData(byte[] mData, byte mType) {
		int index = 0;
		int dataLength = mData != null ? mData.length : 0;
		// Layout: six fixed header bytes, a two-byte little-endian data length, the data, the
		// checksum and the tail; 4 data bytes give a 14-byte frame with length bytes 04 00.
		byte[] sendData = new byte[10 + dataLength];
		sendData[index++] = 2; // 帧头
		sendData[index++] = (byte) mType;
		sendData[index++] = 2;
		sendData[index++] = 0x40;
		sendData[index++] = 0;
		sendData[index++] = 0;
		if (dataLength > 0) {
			sendData[index++] = Util.getLow(dataLength);
			sendData[index++] = Util.getHigh(dataLength);
			System.arraycopy(mData, 0, sendData, index, mData.length);
			index += mData.length;
		} else {
			sendData[index++] = 0;
			sendData[index++] = 0;
		}
		// Computed after the data is copied, so the checksum covers the header, the length and the
		// data.
		sendData[index++] = getValidateByte(sendData);
		sendData[index++] = 3; // 帧尾
		 return sendData;
	}

}
