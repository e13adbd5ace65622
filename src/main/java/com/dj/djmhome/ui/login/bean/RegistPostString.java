package com.dj.djmhome.ui.login.bean;

/**
 * Body of ldm/api/emp/register: the login's phone, code and e-mail with the new user's nickname,
 * sex (0 man, 1 woman) and birthday "Y-M-D", and the app type.
 */
public class RegistPostString {
    private String phone;
    private String code;
    private String nickName;
    private int sex;
    private String birthday;
    private String appType;
    private String email;

    public RegistPostString(String phone, String code, String nickName, int sex, String birthday, String appType, String email) {
        this.phone = phone;
        this.code = code;
        this.nickName = nickName;
        this.sex = sex;
        this.birthday = birthday;
        this.appType = appType;
        this.email = email;
    }
}
