/*
 * Carries the five values of a device-admin request (device id, employee number, verification,
 * consumable number and language) as strings behind getters and setters. It only stores them;
 * since the five-argument constructor is the only one, a no-argument instance cannot be made.
 */
package com.dj.djmhome.ui.choose.bean;

import java.io.Serializable;

public class DeviceAdminRequest implements Serializable {
    private String deviceid;
    private String employeeNumber;
    private String verification;
    private String consumableNumber;
    private String language;

    /**
     * Arguments are stored as given, with no null or empty check, so callers must validate them
     * first; swapping two of these same-typed arguments still compiles.
     */
    public DeviceAdminRequest(String deviceid, String employeeNumber, String verification, String consumableNumber,String language) {
        this.deviceid = deviceid;
        this.employeeNumber = employeeNumber;
        this.verification = verification;
        this.consumableNumber = consumableNumber;
        this.language = language;
    }

    public String getConsumableNumber() {
        return consumableNumber;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public String getLanguage() {
        return language;
    }

    public String getVerification() {
        return verification;
    }

    public void setConsumableNumber(String consumableNumber) {
        this.consumableNumber = consumableNumber;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }
}
