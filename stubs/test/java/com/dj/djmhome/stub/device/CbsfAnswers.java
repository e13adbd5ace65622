// Part of the device stand-in (DeviceStandIn): the DWF08-1 (address 00 0D).
package com.dj.djmhome.stub.device;

/** DWF08-1: version 1.2 (18), temperatures 30, 31, 32, 33 of A-D (08). */
public class CbsfAnswers extends RegisterAnswers {

    public CbsfAnswers() {
        super("000D", "18", "0C", "08", "1E1F2021");
    }
}
