// Part of the device stand-in (DeviceStandIn): the LS02 (address 00 11).
package com.dj.djmhome.stub.device;

/**
 * LS02: every set (31: 01 on/off, 04 pressure, 05 cool/heat, 06 level) is kept and echoed;
 * version 1.2 (18) and the cool/heat state (19, which a set of 05 changes) are answered. The test
 * readout query (17 01) makes the device report its pressure (17) and temperature (20) at once and
 * then every second, until 17 00.
 */
public class Ls02Answers extends RegisterAnswers {

    /** The running readout, or null. */
    private Runnable readout;

    public Ls02Answers() {
        super("0011", "01", "00", "18", "0C", "19", "01", "17", "1E", "20", "25");
    }

    @Override
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        super.set(device, cmd, reg, value);
        if ("05".equals(reg)) {
            registers.put("19", value);
        }
    }

    @Override
    protected void read(final DeviceStandIn device, String reg, String value) {
        if (!"17".equals(reg)) {
            super.read(device, reg, value);
            return;
        }
        if (readout != null) {
            device.cancel(readout);
            readout = null;
        }
        if ("01".equals(value)) {
            readout = new Runnable() {
                @Override
                public void run() {
                    reply(device, "33", "17", registers.get("17"));
                    reply(device, "33", "20", registers.get("20"));
                    device.schedule(this, 1000);
                }
            };
            readout.run();
        }
    }
}
