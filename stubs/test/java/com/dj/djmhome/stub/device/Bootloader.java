// Part of the device stand-in (DeviceStandIn): the device's bootloader, the YModem receiving side of a
// firmware update, written from the packets YModemUtil builds, not from the real firmware.
package com.dj.djmhome.stub.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device that can take new firmware. Until the app sends the upgrade hello (ASCII "FWUPDATE", or
 * the family's frame with the body "31 02 AA 01") it answers as its family does; on the hello it
 * enters upgrade mode (or starts over there): it notifies "UPGR", then 'C', and receives one YModem
 * batch (block 0 with name and size, the data blocks, EOT answered NAK then ACK + 'C', the empty end
 * block), checking each block. The LS02 (by the device's name) uses its variant: header 01 01 idx len, the data
 * unpadded, a one-byte sum. The app's writes come a piece at a time; a block is complete when its
 * header's length is in. In upgrade mode it answers the app's other frames ("55AA...") with "UPGR";
 * after the end block it runs the new firmware, answering as its family again.
 * <pre>
 * Bootloader boot = new Bootloader(DeviceAnswers.forName("Dr-01"));
 * DeviceStandIn.install("Dr-01", boot);
 * boot.nakOnce(3);      // the first copy of data block 3 is refused
 * new Bootloader(...).inUpgradeMode();   // a device whose last update never finished
 * ... boot.isDone(), boot.image() (the firmware as received), boot.blocks() ...
 * </pre>
 */
public final class Bootloader implements DeviceAnswers {

    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, C = 0x43;
    private static final int BLOCK0 = 0, DATA = 1, SECOND_EOT = 2, END = 3, DONE = 4;

    private final DeviceAnswers normal;
    private boolean upgrading;
    private int stage = BLOCK0;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final List<Integer> blocks = new ArrayList<>();
    private String fileName;
    private int fileSize;
    private int nextBlock = 1;
    private int nakBlock = -1;

    public Bootloader(DeviceAnswers normal) {
        this.normal = normal;
    }

    /** Refuses the first copy of this data block (1-based) with a NAK. */
    public void nakOnce(int block) {
        nakBlock = block;
    }

    /** The device starts in upgrade mode (an update that never finished): it answers commands "UPGR". */
    public Bootloader inUpgradeMode() {
        upgrading = true;
        return this;
    }

    /** The batch ended with the end block. */
    public boolean isDone() {
        return stage == DONE;
    }

    /** The name block 0 gave. */
    public String fileName() {
        return fileName;
    }

    /** The number of every data block as it arrived, resent copies included. */
    public List<Integer> blocks() {
        return new ArrayList<>(blocks);
    }

    /** The data blocks accepted, joined and cut to the size block 0 gave. */
    public byte[] image() {
        return Arrays.copyOf(image.toByteArray(), Math.min(image.size(), fileSize));
    }

    @Override
    public void answer(DeviceStandIn device, String written) {
        if (written.equals(DeviceStandIn.hex("FWUPDATE".getBytes(StandardCharsets.US_ASCII)))
                || (written.startsWith("55AA") && written.startsWith("3102AA01", 10))) {
            upgrading = true; // a new batch from the start
            stage = BLOCK0;
            nextBlock = 1;
            pending.reset();
            image.reset();
            blocks.clear();
            device.notifyRaw("UPGR".getBytes(StandardCharsets.US_ASCII));
            device.notifyRaw(new byte[]{C});
            return;
        }
        if (!upgrading) {
            normal.answer(device, written);
            return;
        }
        if (written.startsWith("55AA")) {
            // An ordinary command: the device says it is in upgrade mode instead.
            device.notifyRaw("UPGR".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] piece = DeviceStandIn.hex(written);
        pending.write(piece, 0, piece.length);
        byte[] buf = pending.toByteArray();
        boolean ls02 = "LS02".equals(device.name());
        int need = ls02 ? (buf.length < 4 ? Integer.MAX_VALUE : 5 + (buf[3] & 0xFF))
                : buf[0] == EOT ? 1 : buf[0] == SOH ? 133 : buf[0] == STX ? 1029 : -1;
        if (need > buf.length) {
            return;
        }
        pending.reset();
        if (need < 0) {
            device.notifyRaw(new byte[]{NAK});
            return;
        }
        pending.write(buf, need, buf.length - need);
        device.notifyRaw(ls02 ? ls02Block(Arrays.copyOf(buf, need)) : block(Arrays.copyOf(buf, need)));
    }

    /** A standard packet: EOT, or SOH/STX idx ~idx data CRC-16/XMODEM. The reply. */
    private byte[] block(byte[] p) {
        if (p[0] == EOT) {
            return eot();
        }
        byte[] data = Arrays.copyOfRange(p, 3, p.length - 2);
        int crc = ((p[p.length - 2] & 0xFF) << 8) | (p[p.length - 1] & 0xFF);
        if ((p[1] ^ p[2]) != (byte) 0xFF || crc != crc16(data)) {
            return new byte[]{NAK};
        }
        return accept(p[1] & 0xFF, data);
    }

    /** An LS02 packet: 01 01 idx len data sum; len 0 is its EOT and its end. The reply. */
    private byte[] ls02Block(byte[] p) {
        int sum = 0;
        for (int i = 0; i < p.length - 1; i++) {
            sum += p[i] & 0xFF;
        }
        if (p[0] != SOH || p[1] != SOH || (byte) sum != p[p.length - 1]) {
            return new byte[]{NAK};
        }
        if (p[3] == 0) {
            return stage == END ? accept(0, new byte[128]) : eot();
        }
        return accept(p[2] & 0xFF, Arrays.copyOfRange(p, 4, p.length - 1));
    }

    /** The first EOT is refused (standard YModem), the second acknowledged and the end block asked for. */
    private byte[] eot() {
        if (stage == DATA) {
            stage = SECOND_EOT;
            return new byte[]{NAK};
        }
        if (stage == SECOND_EOT) {
            stage = END;
            return new byte[]{ACK, C};
        }
        return new byte[]{NAK};
    }

    /** A checked block with this number: block 0 (name, size / the end) or the next data block. */
    private byte[] accept(int index, byte[] data) {
        if (stage == BLOCK0 && index == 0) {
            int nul = indexOf(data, 0, 0);
            fileName = new String(data, 0, nul, StandardCharsets.US_ASCII);
            fileSize = Integer.parseInt(new String(data, nul + 1, indexOf(data, nul + 1, 0) - nul - 1,
                    StandardCharsets.US_ASCII));
            stage = DATA;
            return new byte[]{ACK, C};
        }
        if (stage == END && index == 0 && data[0] == 0) {
            stage = DONE;
            upgrading = false; // it runs the new firmware
            return new byte[]{ACK};
        }
        if (stage != DATA || index != (nextBlock & 0xFF)) {
            return new byte[]{NAK};
        }
        blocks.add(nextBlock);
        if (nextBlock == nakBlock) {
            nakBlock = -1;
            return new byte[]{NAK};
        }
        image.write(data, 0, data.length);
        nextBlock++;
        return new byte[]{ACK};
    }

    private static int indexOf(byte[] data, int from, int value) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return data.length;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
