/*
 * Builds the byte frames of a YModem-style firmware upload: hello command, file-name block, data
 * blocks, end-of-transfer and closing frames. Every builder reads the "device_code" preference on
 * each call. "LS02" frames have a four-byte header and a one-byte sum. All other devices get an
 * SOH/STX header with block number and complement, plus a big-endian two-byte CRC. One static
 * CRC16 instance serves every call.
 */
package com.dj.djmhome.update;

import android.content.Context;
import android.text.TextUtils;

import com.dj.djmhome.app.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ble.BleCommands;

import app.ls02.protocol.Ls02Commands;

import ms01.Ms01Commands;

import util.SharedPrefs;

public class YModemUtil {

	// start of 128-byte data packet
	private static final byte SOH = 0x01;

	// start of 1024-byte data packet
	private static final byte STX = 0x02;

	// End Of Transfer
	private static final byte EOT = 0x04;

	// end-of-file marker
	private static final byte CPMEOF = 0x1A;

	private static final String HELLO = "FWUPDATE";
	private static final String MAJOR = "MAJOR";
	private static final String MINOR = "MINOR";

	private static CRC16 crc16 = new CRC16();

	/**
	 * Copies the arrays in argument order into one new array sized to their total length.
	 */
	private static byte[] concat(byte[]... datas) {
		int whole_data_length = 0;
		for(int i = 0; i < datas.length; i++) {
			whole_data_length += datas[i].length;
		}

		byte[] whole_data = new byte[whole_data_length];

		int concat_pos = 0;
		for(int i = 0; i < datas.length; i++) {
			System.arraycopy(datas[i], 0, whole_data, concat_pos, datas[i].length);
			concat_pos += datas[i].length;
		}

		return whole_data;
	}

	/**
	 * The standard header is start byte, block number, complement; for example, block 3 in a
	 * 128-byte packet gives 0x01 0x03 0xFC. LS02 instead uses 0x01 0x01, block number, 0x80.
	 */
	private static byte[] getDataHeader(byte blockIndex, byte startByte) {
		byte[] nextBlockIndex = new byte[]{(byte) (blockIndex % 598)};
		byte[] nextBlockIndex_complement = new byte[]{(byte) (~(blockIndex % 598))};
		byte[] start_of_header = new byte[]{startByte};
		String deviceCode = SharedPrefs.get("device_code");
		if (!TextUtils.isEmpty(deviceCode) && ("LS02").equalsIgnoreCase(deviceCode)) {
			nextBlockIndex = new byte[]{0x01, 0x01};
			byte[] data = new byte[]{(byte) (blockIndex % 598)};

			byte[] format = new byte[] {(byte) 0x80};
			return concat(nextBlockIndex, data, format);
		}
		return concat(start_of_header, nextBlockIndex, nextBlockIndex_complement);
	}

	public static byte[] getDataPackage(byte[] data, int dataLength, byte blockIndex) throws IOException {

		// Only a 1024-byte buffer gets STX; dataLength plays no part in this choice.
		byte startOfHeader = (data.length == 1024) ? STX : SOH;
		byte[] dataField = getDataHeader(blockIndex, startOfHeader);
		crc16.calcCRC(data);

		byte[] checkCode = null;
		String deviceCode = SharedPrefs.get("device_code");
		if (!TextUtils.isEmpty(deviceCode) && ("LS02").equalsIgnoreCase(deviceCode)) {
			try {
				// A short LS02 block is cut to dataLength, and header byte 3 takes the first byte
				// decoded from the length's hex text, e.g. "64" for 100. Errors are printed and
				// the packet is still built.
				if (dataLength < data.length) {
					String hexString = Integer.toHexString(dataLength);
					byte[] dataLengthBytes = SerialDataUtils.hexToByteArr(hexString);
					dataField[3] = dataLengthBytes[0];
					byte[] newData = new byte[dataLength];
					for (int i = 0; i < dataLength; i++) {
						newData[i] = data[i];
					}
					data = newData;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(dataField);
			baos.write(data);

			byte[] byteArray = baos.toByteArray();
			// The sum is narrowed to its low byte, so an LS02 packet is 4 + dataLength + 1 bytes
			// long.
			short sum = (byte) CRC16.sumCRC(byteArray);
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos1);
			dos.writeByte(sum);
			dos.close();
			checkCode = baos1.toByteArray();
		} else {
			// The tail is padded with CPMEOF in the caller's own array, so the CRC covers the
			// whole block.
			if (dataLength < data.length) {
				for (int i = dataLength; i < data.length; i++) {
					data[i] = CPMEOF;
				}
			}
			// writeShort puts the high byte first, giving 3 + 128 + 2 = 133 bytes for SOH and 1029
			// for STX.
			short crc = (short) crc16.calcCRC(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(crc);
			dos.close();
			checkCode = baos.toByteArray();
		}

		return concat(dataField, data, checkCode);
	}

	public static byte[] getFileNamePackage(String filename, int fileSize, String update_time) throws IOException {

		byte[] strNameBytes = filename.getBytes();
		byte[] byteSizeBytes = (fileSize + "").getBytes();

		// The payload is name, 0x00, decimal size, 0x00, update time; for example "fw.bin", 0x00,
		// "5120", 0x00, then the time.
		byte[] filenameNfilesize = concat(concat(strNameBytes, new byte[]{0x00}, byteSizeBytes), new byte[]{0x00},
				update_time.getBytes());

		// Zero padding or truncation to 128 bytes keeps this an SOH block 0 packet that is never
		// shortened.
		byte[] dataPackage = Arrays.copyOf(filenameNfilesize, 128);

		return getDataPackage(dataPackage, dataPackage.length, (byte) 0);
	}

	public static InputStream getInputStream(Context mContext, String url) throws IOException {
		return new InputStreamSource().getStream(mContext, url);
	}

	public static byte[] getEOT() {

		String deviceCode = SharedPrefs.get("device_code");
		if (!TextUtils.isEmpty(deviceCode) && ("LS02").equalsIgnoreCase(deviceCode)) {
			// The LS02 frame is 0x01 0x01, endBlockNumber % 598 as a byte, 0x00, then the one-byte
			// sum, which stays 0x00 if the sum throws. Other devices get the lone EOT byte.
			byte[][] temp = new byte[][]{new byte[]{0x01}, new byte[]{0x01}, new byte[]{(byte) (BaseApplication.endBlockNumber % 598)}, new byte[]{0x00}};

			byte[] checkCode = new byte[]{0x00};

			byte[] concat = concat(temp);

			try {
				short sum = (byte) CRC16.sumCRC(concat);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(sum);
				dos.close();
				checkCode = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return concat(concat, checkCode);
		}

		return new byte[]{EOT};
	}

	public static byte[] getEnd() throws IOException {
		String deviceCode = SharedPrefs.get("device_code");
		// LS02 gets the same frame as getEOT. Other devices get an all-zero 128-byte block 0
		// packet, the empty file-name block that closes a YModem batch.
		if (!TextUtils.isEmpty(deviceCode) && ("LS02").equalsIgnoreCase(deviceCode)) {
			byte[][] temp = new byte[][]{new byte[]{0x01}, new byte[]{0x01}, new byte[]{(byte) (BaseApplication.endBlockNumber % 598)}, new byte[]{0x00}};

			byte[] checkCode = new byte[]{0x00};

			byte[] concat = concat(temp);

			try {
				short sum = (byte) CRC16.sumCRC(concat);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(sum);
				dos.close();
				checkCode = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return concat(concat, checkCode);
		} else {
			byte[] dataPackage = new byte[128];

			return getDataPackage(dataPackage, dataPackage.length, (byte) 0);
		}
	}

	public static byte[] getYModemHello() {
		String deviceCode = SharedPrefs.get("device_code");
		// Empty or unrecognised codes get the "FWUPDATE" bytes; known codes decode their protocol
		// class's hex command with spaces removed.
		if (TextUtils.isEmpty(deviceCode)) {
			return HELLO.getBytes();
		}
		if ("LS01".equalsIgnoreCase(deviceCode) || "TY-LDM".equalsIgnoreCase(deviceCode) || "Dr-02".equalsIgnoreCase(deviceCode)
				|| "Dr-02-1".equalsIgnoreCase(deviceCode) || "Dr-02-2".equalsIgnoreCase(deviceCode) || "Dr-02-B".equalsIgnoreCase(deviceCode)) {
			String hello = BleCommands.helloCommand;
			return SerialDataUtils.hexToByteArr(hello.replace(" ", "").trim());
		} else if ("LS02".equalsIgnoreCase(deviceCode)) {
			String acknowledgeAA = Ls02Commands.acknowledgeAA;
			return SerialDataUtils.hexToByteArr(acknowledgeAA.replace(" ", "").trim());
		} else if ("MS-01".equalsIgnoreCase(deviceCode)) {
			String hello = Ms01Commands.helloCommand;
			return SerialDataUtils.hexToByteArr(hello.replace(" ", "").trim());
		} else {
			return HELLO.getBytes();
		}

	}
	/**
	 * Each call returns a new array of the marker's bytes.
	 */
	public static byte[] getYModemMajor() {
		return MAJOR.getBytes();
	}
	public static byte[] getYModemMinor() {
		return MINOR.getBytes();
	}

}
