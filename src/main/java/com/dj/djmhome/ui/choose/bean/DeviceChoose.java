/*
 * Describes one entry of the device picker: the code used to pick the screen to open, a drawable
 * resource id for its picture and a display name. The picker fragment builds these and switches on
 * deviceCode when an entry is tapped.
 */
package com.dj.djmhome.ui.choose.bean;

import java.io.Serializable;

public class DeviceChoose implements Serializable {

    private String deviceCode;
    private int imageResId;
    private String deviceName;

    public DeviceChoose(String deviceCode, int imageResId, String deviceName) {
        this.deviceCode = deviceCode;
        this.imageResId = imageResId;
        this.deviceName = deviceName;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
