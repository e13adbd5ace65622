/*
 * Builds YModem firmware packets through YModemUtil, whose format depends on the "device_code"
 * value in SharedPrefs, so each test stores that code before building anything. The standard path
 * gives 133-byte blocks of header, 128 data bytes and a CRC, while LS02 gives shorter framed
 * packets and its own end and hello messages.
 */
package com.dj.djmhome.parts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.update.YModemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.SharedPrefs;

/** YModem packets for standard devices and the LS02 variant. */
@RunWith(RobolectricTestRunner.class)
public class YModemTest {

    /**
     * Converts int literals to bytes so values above 0x7F can be written without casts at each
     * call site.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void standardBlocks() throws Exception {
        SharedPrefs.put("device_code", "DM1");
        byte[] block0 = YModemUtil.getFileNamePackage("MAJOR.bin", 12345, "2024-01-01");
        // 133 bytes is 3 header bytes, 128 payload bytes and 2 CRC bytes.
        assertEquals(133, block0.length);
        // Block 0 starts with SOH 0x01, block number 0 and its complement 0xFF, and then the file
        // name.
        assertArrayEquals(bytes(0x01, 0x00, 0xFF, 'M'), java.util.Arrays.copyOf(block0, 4));
        assertEquals(0x29, block0[131] & 0xFF);
        assertEquals(0x35, block0[132] & 0xFF);

        byte[] data = new byte[128];
        data[0] = '1';
        data[1] = '2';
        byte[] block = YModemUtil.getDataPackage(data, 2, (byte) 1);
        // Block 1 carries number 0x01 and complement 0xFE, and the two real bytes are followed by
        // 0x1A padding through the last payload byte at index 130.
        assertArrayEquals(bytes(0x01, 0x01, 0xFE, '1', '2', 0x1A), java.util.Arrays.copyOf(block, 6));
        assertEquals(0x1A, block[130] & 0xFF);
        // CRC-16/XMODEM of "12" + 126 x 1A, high byte first
        int crc = 0;
        for (int i = 0; i < 128; i++) {
            crc ^= (block[3 + i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                // Each of the eight shifts drops the top bit and XORs in the polynomial 0x1021
                // when that bit was set, masking to 16 bits.
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        assertEquals(crc >> 8, block[131] & 0xFF);
        assertEquals(crc & 0xFF, block[132] & 0xFF);

        // The end packet is a full 133-byte block, while EOT is the single byte 0x04 and the hello
        // is the ASCII text "FWUPDATE".
        byte[] end = YModemUtil.getEnd();
        assertEquals(133, end.length);
        assertArrayEquals(bytes(0x04), YModemUtil.getEOT());
        assertArrayEquals("FWUPDATE".getBytes(), YModemUtil.getYModemHello());
    }

    @Test
    public void ls02Blocks() throws Exception {
        // The same calls as the standard test, now with the LS02 device code, produce differently
        // framed packets.
        SharedPrefs.put("device_code", "LS02");
        byte[] block0 = YModemUtil.getFileNamePackage("MAJOR.bin", 12345, "2024-01-01");
        assertEquals(133, block0.length);
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x80), java.util.Arrays.copyOf(block0, 4));
        assertEquals(0x45, block0[132] & 0xFF);

        byte[] data = new byte[128];
        for (int i = 0; i < 10; i++) {
            data[i] = (byte) i;
        }
        // With length 10 and block 5 the packet is 01 01, then the block number 05, then 0x0A,
        // which equals the length argument, then exactly the ten data bytes and one trailing byte,
        // with no padding to 128.
        assertArrayEquals(bytes(0x01, 0x01, 0x05, 0x0A, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x3E),
                YModemUtil.getDataPackage(data, 10, (byte) 5));

        // The LS02 EOT takes its block number from the static BaseApplication.endBlockNumber, so
        // this must be set before getEOT.
        BaseApplication.endBlockNumber = 5;
        assertArrayEquals(bytes(0x01, 0x01, 0x05, 0x00, 0x07), YModemUtil.getEOT());
        // The LS02 hello is the same byte sequence as Ls02Commands.acknowledgeAA checked in
        // Ls02FrameTest.
        assertArrayEquals(bytes(0x55, 0xAA, 0x06, 0x00, 0x11, 0x31, 0x02, 0xAA, 0x01, 0x5F, 0x91), YModemUtil.getYModemHello());
    }
}
