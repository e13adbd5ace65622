// Part of the device stand-in (DeviceStandIn): the Dr-01 (address 00 11, the frames of the MR-Q1H).
package com.dj.djmhome.stub.device;

/**
 * Dr-01: as the MR-Q1H (version 18, temperature 09, power set 05 / read 06, run 02). While it
 * runs it heats up one degree every 5 s, to at most 45, and reports each new temperature (33 01 09).
 */
public class Dr01Answers extends Mrq1hAnswers {

    private DeviceStandIn device;

    private final Runnable heat = new Runnable() {
        @Override
        public void run() {
            int t = Integer.parseInt(registers.get("09"), 16);
            if (t < 45) {
                registers.put("09", String.format("%02X", t + 1));
                reply(device, "33", "09", registers.get("09"));
            }
            device.schedule(this, 5000);
        }
    };

    @Override
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        super.set(device, cmd, reg, value);
        if ("02".equals(reg)) {
            this.device = device;
            device.cancel(heat);
            if ("01".equals(value)) {
                device.schedule(heat, 5000);
            }
        }
    }
}
