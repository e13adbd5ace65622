// Part of the device stand-in (DeviceStandIn): the LS01 family (LS01, TY-LDM, Dr-02, Dr-02-B; address 00 0B).
package com.dj.djmhome.stub.device;

/**
 * LS01: version 1.2 (18), stopped (01), disinfection off (0E), special configuration stage (20);
 * start/stop, disinfection, configuration, parameters (11), handle frequencies (12, 13) and unlock
 * (21) are stored and echoed, which the screen takes as the new state. A read of a register is
 * answered with what it holds.
 */
public class Ls01Answers extends RegisterAnswers {

    /** A device whose special configuration is set (stage 01). */
    public Ls01Answers() {
        this("01");
    }

    /** @param stage the configuration stage it reports: "00" for a Dr-02-1 that still needs the server's choice */
    public Ls01Answers(String stage) {
        super("000B", "18", "0C", "01", "00", "0E", "00", "20", stage);
    }

    /** A key pressed on the device: strength up ("01") or down ("02"), reported as register 05. */
    public void pressStrengthKey(DeviceStandIn device, String direction) {
        reply(device, "31", "05", direction);
    }
}
