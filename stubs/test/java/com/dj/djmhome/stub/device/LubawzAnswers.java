// Part of the device stand-in (DeviceStandIn): the JY2024-10-01 (Lubawz, address 00 67).
package com.dj.djmhome.stub.device;

/**
 * JY2024-10-01: version 1.2 (18), run (02), gear (06, 1-6). Its gear query (33 06) is answered with
 * the gear it is set to start with (3), followed by its battery level (31 01 07, 1-4). Its keys
 * are reported as 31 01 0A 01 (start/stop) and 02 (gear up); the app decides what they do.
 */
public class LubawzAnswers extends RegisterAnswers {

    /** The gear the device starts with, from its own settings. */
    public int defaultGear = 3;

    private int battery = 4;

    public LubawzAnswers() {
        super("0067", "18", "0C", "02", "00", "06", "01");
    }

    /** A key on the device: 1 start/stop, 2 gear up. */
    public void press(DeviceStandIn device, int key) {
        reply(device, "31", "0A", String.format("%02X", key));
    }

    /** The battery is at this level (1-4) now: reported when it changed. */
    public void battery(DeviceStandIn device, int level) {
        if (level != battery) {
            battery = level;
            reply(device, "31", "07", String.format("%02X", level));
        }
    }

    @Override
    protected void read(DeviceStandIn device, String reg, String value) {
        if ("06".equals(reg)) {
            reply(device, "33", "06", String.format("%02X", defaultGear));
            reply(device, "31", "07", String.format("%02X", battery));
            return;
        }
        super.read(device, reg, value);
    }
}
