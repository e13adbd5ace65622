package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/emp/login: {"code", "msg", "token", "data": user}; code "0" logged in, "1001" not registered yet.
 */
public class LoginBean {
    private String code;
    private String msg;
    private String token;
    private UserData data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public UserData getData() {
        return data;
    }
}
