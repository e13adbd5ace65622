package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/emp/register: {"code", "msg", "token", "data": user}; code "0" registered and logged in.
 */
public class RegistBean {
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
