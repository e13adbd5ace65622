// Part of the device stand-in (DeviceStandIn): the DM1 / DHJ01-3 (address 00 21).
package com.dj.djmhome.stub.device;

/**
 * DM1: version 1.2 (18), level 1 (06), battery 100 % (0A), run off (02). Run and level sets are
 * stored and echoed ("31 01 02 01" started, "31 01 06 0L" level); queries answer the register.
 */
public class Dm1Answers extends RegisterAnswers {

    public Dm1Answers() {
        super("0021", "18", "0C", "06", "01", "0A", "64", "02", "00");
    }

    /** The level key on the device itself: the new level (0-3) is kept and reported. */
    public void turnLevel(DeviceStandIn device, int level) {
        set(device, "31", "06", String.format("%02X", level));
    }

    /** The device stops on its own (its power key): kept and reported as stopped. */
    public void stopByItself(DeviceStandIn device) {
        set(device, "31", "02", "00");
    }

    /** Register value as hex, e.g. "02" = run state, "06" = level. */
    public String value(String register) {
        return registers.get(register);
    }
}
