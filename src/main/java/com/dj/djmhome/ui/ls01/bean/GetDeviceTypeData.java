package com.dj.djmhome.ui.ls01.bean;

/**
 * Reply of openapi/device/getSpecialConf: {"code", "msg", "data"}; data "1" or "2" tells which
 * parameter command the LS01 device takes.
 */
public class GetDeviceTypeData {
    private String code;
    private String msg;
    private String data;

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
