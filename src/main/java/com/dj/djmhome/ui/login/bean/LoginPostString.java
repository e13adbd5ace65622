package com.dj.djmhome.ui.login.bean;

/**
 * Body of ldm/api/emp/login: phone and SMS code, or only the e-mail address (the other pair
 * empty), with the app type.
 */
public class LoginPostString {
    private String phone;
    private String code;
    private String appType;
    private String email;

    public LoginPostString(String phone, String code, String appType, String email) {
        this.phone = phone;
        this.code = code;
        this.appType = appType;
        this.email = email;
    }
}
