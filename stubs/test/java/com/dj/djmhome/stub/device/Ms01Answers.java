// Part of the device stand-in (DeviceStandIn): the MS-01 (address 00 0D).
package com.dj.djmhome.stub.device;

/**
 * MS-01, registers: 02 run (00/01), 03 cooling/heating (01/02, read back as 19), 04 intensity
 * (1-4, 05 pressure hold), 05 target pressure, 06 pressure level, 0E remaining seconds, 18 version
 * 1.2. Sets are stored and echoed. Starting the device starts its air pump, reported as 33 01 1A
 * 01 (00 when {@link #pumpWorks} is off). The test readout (33 02 17 01 on, 00 off) makes the
 * device report its test data at once and then every second: six pressures (the pressure level
 * while running, else 0), the report count, intensity, run state and temperature (16 or 40 ℃).
 */
public class Ms01Answers extends RegisterAnswers {

    /** Whether the air pump starts with the device. */
    public boolean pumpWorks = true;

    private DeviceStandIn device;
    private int reports;
    private final Runnable testReport = new Runnable() {
        @Override
        public void run() {
            int pressure = "01".equals(registers.get("02")) ? Integer.parseInt(registers.get("06"), 16) : 0;
            String p = String.format("%02X", pressure);
            reports = (reports + 1) & 0xFF;
            reply(device, "33", "17", p + p + p + p + p + p + String.format("%02X", reports)
                    + registers.get("04") + registers.get("02") + ("01".equals(registers.get("19")) ? "10" : "28"));
            device.schedule(this, 1000);
        }
    };

    public Ms01Answers() {
        super("000D", "02", "00", "04", "01", "06", "14", "18", "0C", "19", "01");
    }

    /** A key on the device itself (e.g. register "04" intensity, "02" run): kept and reported. */
    public void press(DeviceStandIn device, String reg, String value) {
        set(device, "31", reg, value);
    }

    @Override
    protected void set(DeviceStandIn device, String cmd, String reg, String value) {
        super.set(device, cmd, reg, value);
        if ("03".equals(reg)) {
            registers.put("19", value);
        } else if ("02".equals(reg) && "01".equals(value)) {
            reply(device, "33", "1A", pumpWorks ? "01" : "00");
        }
    }

    @Override
    protected void read(DeviceStandIn device, String reg, String value) {
        if ("17".equals(reg)) {
            this.device = device;
            device.cancel(testReport);
            if ("01".equals(value)) {
                testReport.run();
            }
            return;
        }
        super.read(device, reg, value);
    }
}
