// Part of the device stand-in (DeviceStandIn): the Dr-03 (address 00 02).
package com.dj.djmhome.stub.device;

/** Dr-03: version 1.2 (18); start/stop and power are echoed. */
public class Dr03Answers extends RegisterAnswers {

    public Dr03Answers() {
        super("0002", "18", "0C");
    }
}
