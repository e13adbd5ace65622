// Part of the device stand-in (DeviceStandIn): the answers all device families share.
package com.dj.djmhome.stub.device;

import java.util.HashMap;
import java.util.Map;

/**
 * A device as a set of registers behind its address. The app's frames are
 * "55 AA LEN 00 ADDR CMD 02 REG VALUE… CRC" (CMD 31 or 32 set, 33 read); the device answers with
 * direction 01: a set is stored and echoed, a read is answered with the register's value (no
 * answer when the device has none). Frames for another address are ignored.
 */
public class RegisterAnswers implements DeviceAnswers {

    /** "00 ADDR", e.g. "0011". */
    protected final String address;

    /** Register (2 hex digits) to its value (hex, no spaces). */
    protected final Map<String, String> registers = new HashMap<>();

    /** @param address the two address bytes, e.g. "0011"; then register/value pairs, e.g. "18", "0C" */
    protected RegisterAnswers(String address, String... values) {
        this.address = address;
        for (int i = 0; i + 1 < values.length; i += 2) {
            registers.put(values[i], values[i + 1]);
        }
    }

    /** Sets what a read of this register answers (hex, spaces allowed), e.g. with("09", "2A"). */
    public RegisterAnswers with(String reg, String value) {
        registers.put(reg.toUpperCase(), value.replace(" ", "").toUpperCase());
        return this;
    }

    @Override
    public void answer(DeviceStandIn device, String written) {
        if (written.length() < 18 || !written.startsWith("55AA") || !written.startsWith(address, 6)
                || !"02".equals(written.substring(12, 14))) {
            return;
        }
        String cmd = written.substring(10, 12);
        String reg = written.substring(14, 16);
        String value = written.substring(16, written.length() - 4);
        if ("33".equals(cmd)) {
            read(device, reg, value);
        } else {
            set(device, cmd, reg, value);
        }
    }

    /** A set: stored and echoed. */
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        registers.put(reg, value);
        reply(device, cmd, reg, value);
    }

    /** A read (value is what the query carried, mostly nothing): the register's value. */
    protected void read(DeviceStandIn device, String reg, String value) {
        String stored = registers.get(reg);
        if (stored != null) {
            reply(device, "33", reg, stored);
        }
    }

    /** Sends "00 ADDR CMD 01 REG VALUE" as a frame. */
    protected void reply(DeviceStandIn device, String cmd, String reg, String value) {
        device.report(address + cmd + "01" + reg + value);
    }
}
