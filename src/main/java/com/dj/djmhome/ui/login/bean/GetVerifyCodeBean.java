package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/getVerifyCode (an SMS code is sent to the phone): {"code", "msg"}; code "0" on success.
 */
public class GetVerifyCodeBean {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
