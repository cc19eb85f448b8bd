/*
 * Builds byte frames for device commands. Each frame is a six-byte header carrying a length field,
 * then the validate string's bytes, fourteen zero bytes, and a data segment from getSendData.
 * getSendData wraps the payload in fixed marker bytes, the type, a length, a checksum from
 * getValidateByte, and a tail byte. For types 6 and 7, it first XOR-masks the first six payload
 * bytes. The four frame builders differ mainly in how they fill the header's length bytes.
 * asciiToString is a separate decoder for strings of decimal character codes.
 */
package com.selrorel.hbwaterclean.socketUDP;

public class SockUtils {

	/**
	 * Holds the segment from the latest getSendCommand or getSendCommandByte call, overwritten
	 * each time. getCommand and getCommand2 use a local variable of the same name instead.
	 */
	private static byte[] dataSegment;

	//generate a command
	public static byte[] getCommand2(String validate, byte[] sendData, byte mType) {

		// The length field is fixed at 26 whatever the size of sendData.
		int data_length = 26;
		byte high = Util.getHigh(data_length);
		byte low = Util.getLow(data_length);


		byte[] CommandbyteHead = {0x5E, 0x01, (byte) 0xC0, 0x00, high, low};

		byte[] validatebytes = validate.getBytes();


		byte[] padding = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		byte[] dataSegment = SockUtils.getSendData(sendData, mType);


		byte[] command = new byte[CommandbyteHead.length + validatebytes.length + dataSegment.length + padding.length];
		System.arraycopy(CommandbyteHead, 0, command, 0, CommandbyteHead.length);

		System.arraycopy(validatebytes, 0, command, CommandbyteHead.length, validatebytes.length);

		System.arraycopy(padding, 0, command, CommandbyteHead.length + validatebytes.length, padding.length);

		// Padding is copied ahead of the segment, so the frame order is header, validate bytes, 14
		// zeros, then segment.
		System.arraycopy(dataSegment, 0, command, CommandbyteHead.length + validatebytes.length + padding.length, dataSegment.length);

		return command;

	}

	//generate a command
	public static byte[] getCommand(String validate, byte[] sendData, byte mType) {

		// The length is fixed at 34. The header's last byte is data_length cast to a byte, not a
		// getLow result.
		int data_length = 34;
		byte high = Util.getHigh(data_length);


		byte[] CommandbyteHead = {0x5E, 0x01, (byte) 0xC0, 0x00, high, (byte) data_length};

		byte[] validatebytes = validate.getBytes();


		byte[] padding = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		byte[] dataSegment = SockUtils.getSendData(sendData, mType);


		byte[] command = new byte[CommandbyteHead.length + validatebytes.length + dataSegment.length + padding.length];
		System.arraycopy(CommandbyteHead, 0, command, 0, CommandbyteHead.length);

		System.arraycopy(validatebytes, 0, command, CommandbyteHead.length, validatebytes.length);

		System.arraycopy(padding, 0, command, CommandbyteHead.length + validatebytes.length, padding.length);

		System.arraycopy(dataSegment, 0, command, CommandbyteHead.length + validatebytes.length + padding.length, dataSegment.length);

		return command;

	}

	//generate a command
	public static byte[] getSendCommand(String validate, String data, byte mType) {
		int datalength = 0;
		byte high=0;
		byte low=0;
		if (data != null) {
			// A one-character type 9 payload gets length 11 (1 + 10), but high stays 0 without
			// calling Util.
			if (mType==9&&data.length()==1){
				datalength = 11;
			}else {
				// This equals the segment size getSendData produces: payload bytes plus ten
				// framing bytes. For example, "AB" gives 2 + 8 + 2 = 12.
				datalength = (data.getBytes().length + 8 + 2);
				high = Util.getHigh(datalength);
				low = Util.getLow(datalength);
			}
		} else {
			// With no payload, the segment is only the ten framing bytes.
			datalength = 10;
			high = Util.getHigh(datalength);
			low = Util.getLow(datalength);
		}

		// The last byte is datalength truncated to eight bits, so lengths above 255 keep only
		// their low byte there.
		byte[] CommandbyteHead = {0x5E, 0x01, (byte) 0xC0, 0x00, high, (byte) datalength};
		byte[] validatebytes = validate.getBytes();
		byte[] padding = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		if (data != null) {
			// getBytes() returns a fresh array, so the in-place XOR in getSendData never reaches
			// the caller's data.
			dataSegment = SockUtils.getSendData(data.getBytes(), mType);
		} else {
			dataSegment = SockUtils.getSendData(null, mType);
		}
		byte[] command = new byte[CommandbyteHead.length + validatebytes.length + dataSegment.length + padding.length];
		System.arraycopy(CommandbyteHead, 0, command, 0, CommandbyteHead.length);

		System.arraycopy(validatebytes, 0, command, CommandbyteHead.length, validatebytes.length);

		System.arraycopy(padding, 0, command, CommandbyteHead.length + validatebytes.length, padding.length);

		System.arraycopy(dataSegment, 0, command, CommandbyteHead.length + validatebytes.length + padding.length, dataSegment.length);

		return command;

	}

	/***
	 * Gets the data segment data
	 *
	 * @param mData
	 * @param mType
	 * @return
	 */

	private static byte[] getSendData(byte[] mData, byte mType) {

		int mDataLength;

		if (mData != null) {
			mDataLength = mData.length;
		} else {
			mDataLength = 0;
		}
		// The ten extra bytes are four fixed bytes, two zeros, two length bytes, a checksum, and a
		// tail. For example, a 3-byte payload gives a 13-byte array with the payload at indexes 8
		// to 10, the checksum at 11, and the tail at 12.
		byte[] sendData = new byte[mDataLength + 10];
		// XOR keys for the first six data bytes (placeholders, set the device keys here)
		byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		byte[] setkey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		// Types 7 and 6 XOR the first six payload bytes in place with setkey or key. mData must
		// therefore be non-null and at least six bytes long, and the caller's array is changed.
		if (mType == 7) {
			for (int i = 0; i < setkey.length; i++) {
				mData[i] ^= setkey[i];
			}
		}
		if (mType == 6) {
			for (int i = 0; i < key.length; i++) {
				mData[i] ^= key[i];
			}
		}
		int mSendDataIndex = 0;
		/********* With head *********/
		sendData[mSendDataIndex++] = (byte) 0x02;
		/************ With type *********/
		sendData[mSendDataIndex++] = (byte) mType;
		/********* With Command type *********/
		sendData[mSendDataIndex++] = (byte) 0x02;
		/********* With Command *********/
		sendData[mSendDataIndex++] = (byte) 0x40;

		/********* With data segment *********/
		sendData[mSendDataIndex++] = 0x00;
		sendData[mSendDataIndex++] = 0x00;

		// The length is written with getLow before getHigh. An empty or null payload writes two
		// zero length bytes.
		if (mDataLength > 0) {
			sendData[mSendDataIndex++] = Util.getLow(mDataLength);
			sendData[mSendDataIndex++] = Util.getHigh(mDataLength);
			System.arraycopy(mData, 0, sendData, mSendDataIndex,
					mData.length);
			mSendDataIndex += mData.length;
		} else {
			sendData[mSendDataIndex++] = 0x00;
			sendData[mSendDataIndex++] = 0x00;
		}

		/********* Check code *********/
		sendData[mSendDataIndex++] = SockUtils.getValidateByte(sendData);
		/********* Tail *********/
		sendData[mSendDataIndex] = (byte) 0x03;
		// The checksum and tail are written last because getValidateByte needs the finished data
		// bytes.
		return sendData;
	}

	/**
	 * Checksum over the bytes between head and check code
	 *
	 * @param value
	 * 数据集合
	 * @return 校验和
	 */

	private static byte getValidateByte(byte[] value) {
		// Sums Util.getInt of bytes 1 through length minus 3. This skips the head byte and the two
		// final slots for checksum and tail, which are still zero when getSendData calls this. The
		// cast keeps the sum's low eight bits.
		int target = 0;
		for (int i = 1; i < value.length - 2; i++) {
			target += Util.getInt(value[i]);
		}
		return (byte) target;
	}

	public static String asciiToString(String value) {
		StringBuilder sbu = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			// Codes whose first digit is 0, 1 or 2 are read as three digits when at least three
			// characters remain; others are read as two. For example, "72101" reads "72" as 'H',
			// then "101" as 'e', giving "He".
			if (value.charAt(i) <= '2' && i <= value.length() - 3) {
				int chars = Integer.parseInt(value.substring(i, i + 3));
				sbu.append((char) chars); // ASCII
				// Skips the extra digits just consumed; the loop's i++ moves past the last one.
				i = i + 2;
			} else {
				int chars = Integer.parseInt(value.substring(i, i + 2));
				sbu.append((char) chars); // ASCII
				i = i + 1;
			}
		}
		return sbu.toString();
	}


	//generate a command
	public static byte[] getSendCommandByte(String validate, byte[] data, byte mType) {
		int datalength = 0;
		byte high;
		byte low;
		if (data != null) {
			// The length field is the payload size plus ten, matching the segment. Unlike
			// getSendCommand, this has no type 9 special case.
			datalength = 10+(data.length) ;
			high = Util.getHigh(datalength);
			low = Util.getLow(datalength);
		} else {
			datalength = 10;
			high = Util.getHigh(datalength);
			low = Util.getLow(datalength);
		}

		byte[] CommandbyteHead = {0x5E, 0x01, (byte) 0xC0, 0x00, high, (byte) datalength};
		byte[] validatebytes = validate.getBytes();
		byte[] padding = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		if (data != null) {
			// The array is passed as is, so for types 6 and 7 the caller's bytes are XOR-masked in
			// place.
			dataSegment = SockUtils.getSendData(data, mType);
		} else {
			dataSegment = SockUtils.getSendData(null, mType);
		}
		byte[] command = new byte[CommandbyteHead.length + validatebytes.length + dataSegment.length + padding.length];
		System.arraycopy(CommandbyteHead, 0, command, 0, CommandbyteHead.length);

		System.arraycopy(validatebytes, 0, command, CommandbyteHead.length, validatebytes.length);

		System.arraycopy(padding, 0, command, CommandbyteHead.length + validatebytes.length, padding.length);

		System.arraycopy(dataSegment, 0, command, CommandbyteHead.length + validatebytes.length + padding.length, dataSegment.length);

		return command;

	}

}
