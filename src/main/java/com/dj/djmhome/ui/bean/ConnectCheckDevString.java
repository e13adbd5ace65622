package com.dj.djmhome.ui.bean;

/**
 * Body of the device requests (getConLimitNum): {"deviceid": "..."}.
 */
public class ConnectCheckDevString {
    private String deviceid;

    public ConnectCheckDevString(String deviceid) {
        this.deviceid = deviceid;
    }
}
