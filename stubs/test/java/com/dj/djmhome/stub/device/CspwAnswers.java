// Part of the device stand-in (DeviceStandIn): the MR-Q2W (address 00 12), which keeps the session time itself.
package com.dj.djmhome.stub.device;

/**
 * MR-Q2W: version 1.2 (18), handshake (09), gear 0 (31 05), mode 0 (31 06), time (32 06, seconds).
 * The status query (33 06) is answered with run state, gear, time and mode. Start (31 02 01) runs
 * the device only while it has time, and its answer says whether it runs; running, it counts the
 * time down, reporting it each second, and at 0 reports 0 and that it stopped.
 */
public class CspwAnswers extends RegisterAnswers {

    private int seconds;
    private boolean running;
    private DeviceStandIn device;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds = Math.max(0, seconds - 1);
            reply(device, "32", "06", String.format("%04X", seconds));
            if (seconds == 0) {
                running = false;
                reply(device, "31", "02", "00");
            } else {
                device.schedule(this, 1000);
            }
        }
    };

    public CspwAnswers() {
        super("0012", "18", "0C", "09", "01", "05", "00", "06", "00");
    }

    @Override
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        this.device = device;
        if ("32".equals(cmd) && "06".equals(reg)) {
            seconds = Integer.parseInt(value, 16);
            reply(device, cmd, reg, value);
        } else if ("02".equals(reg)) {
            device.cancel(tick);
            running = "01".equals(value) && seconds > 0;
            reply(device, cmd, reg, running ? "01" : "00");
            if (running) {
                device.schedule(tick, 1000);
            }
        } else {
            super.set(device, cmd, reg, value);
        }
    }

    @Override
    protected void read(DeviceStandIn device, String reg, String value) {
        if ("06".equals(reg)) {
            reply(device, "31", "02", running ? "01" : "00");
            reply(device, "31", "05", registers.get("05"));
            reply(device, "32", "06", String.format("%04X", seconds));
            reply(device, "31", "06", registers.get("06"));
            return;
        }
        super.read(device, reg, value);
    }
}
