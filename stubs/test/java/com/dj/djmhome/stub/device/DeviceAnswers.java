// Part of the device stand-in (DeviceStandIn): how one device family answers the app's writes.
package com.dj.djmhome.stub.device;

/**
 * How a device answers what the app writes. Each family has its own class; extend one of them to
 * give a device more to say, without touching the others.
 */
public interface DeviceAnswers {

    /**
     * One write of the app: a whole frame "55AA..." (upper-case hex, no spaces), or bytes that are
     * no frame (an ASCII hello, YModem data). Replies go out through {@link DeviceStandIn#report}
     * or {@link DeviceStandIn#notify}. Called on the main looper.
     */
    void answer(DeviceStandIn device, String written);

    /** The answers of the family that advertises this name (LS01 for an unknown name). */
    static DeviceAnswers forName(String name) {
        switch (name) {
            case "LS02":
                return new Ls02Answers();
            case "MS-01":
                return new Ms01Answers();
            case "DM1":
            case "DHJ01-3":
                return new Dm1Answers();
            case "D3":
            case "W7":
                return new D3Answers();
            case "Dr-01":
                return new Dr01Answers();
            case "MR-Q1H":
                return new Mrq1hAnswers();
            case "Dr-03":
                return new Dr03Answers();
            case "DWF08-1":
                return new CbsfAnswers();
            case "MR-Q2W":
                return new CspwAnswers();
            case "JY2024-10-01":
                return new LubawzAnswers();
            default: // LS01, TY-LDM, Dr-02, Dr-02-B, Dr-02-1, Dr-02-2
                return new Ls01Answers();
        }
    }
}
