package com.dj.djmhome.update;

/**
 * YModem checks: CRC-16/XMODEM for standard blocks, a byte sum for LS02 blocks.
 */
public class CRC16 {

    /** CRC-16/XMODEM (poly 0x1021, init 0); each call stands alone. */
    public int calcCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Sum of all bytes; callers keep the low 8 bits. */
    public static int sumCRC(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
