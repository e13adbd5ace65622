package com.dj.djmhome.ui.bean;

/**
 * Body of Facility/newPhoneVerification sent from the device screens: the employee number, the
 * order code, the consumable number ("-1" for a check that is off), the device id and the language.
 */
public class MachineLoginString {
    private String employeeNumber;
    private String verification;
    private String consumableNumber;
    private String deviceid;
    private String language;

    public MachineLoginString(String employeeNumber, String verification, String consumableNumber, String deviceid, String language) {
        this.employeeNumber = employeeNumber;
        this.verification = verification;
        this.consumableNumber = consumableNumber;
        this.deviceid = deviceid;
        this.language = language;
    }
}
