// Part of the device stand-in (DeviceStandIn): the MR-Q1H (address 00 11).
package com.dj.djmhome.stub.device;

/**
 * MR-Q1H: version 1.2 (18), 36 degrees (09), power 0 (read as 06, set as 05), run (02). The
 * temperature its probe measures is reported (33 01 09) each time it changes ({@link #measure}).
 */
public class Mrq1hAnswers extends RegisterAnswers {

    public Mrq1hAnswers() {
        super("0011", "18", "0C", "09", "24", "06", "00");
    }

    /** The probe measures this temperature (degrees): kept, and reported when it changed. */
    public void measure(DeviceStandIn device, int celsius) {
        String t = String.format("%02X", celsius);
        if (!t.equals(registers.put("09", t))) {
            reply(device, "33", "09", t);
        }
    }

    @Override
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        super.set(device, cmd, reg, value);
        if ("05".equals(reg)) {
            registers.put("06", value);
        }
    }
}
