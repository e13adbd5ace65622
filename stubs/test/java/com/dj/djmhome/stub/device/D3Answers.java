// Part of the device stand-in (DeviceStandIn): the D3 / W7 (address 00 61; sets are class 32).
package com.dj.djmhome.stub.device;

/**
 * D3: version 1.2 (18), power 5 (02), mode 1 (04), screen switch off (03), run off (01). Sets
 * (class 32) are stored and echoed with direction 01; queries (33) answer the register.
 */
public class D3Answers extends RegisterAnswers {

    public D3Answers() {
        super("0061", "18", "0C", "02", "05", "04", "01", "03", "00", "01", "00");
    }

    /** The start key on the device: reported as "32 01 05 01"; the app decides to start or stop. */
    public void pressKey(DeviceStandIn device) {
        reply(device, "32", "05", "01");
    }

    /** The power dial on the device (0-50): kept and reported. */
    public void turnPower(DeviceStandIn device, int power) {
        set(device, "32", "02", String.format("%02X", power));
    }

    /** The device stops on its own (its power key): kept and reported as stopped. */
    public void stopByItself(DeviceStandIn device) {
        set(device, "32", "01", "00");
    }

    /** Register value as hex, e.g. "01" = run state, "02" = power, "04" = mode, "03" = switch. */
    public String value(String register) {
        return registers.get(register);
    }
}
