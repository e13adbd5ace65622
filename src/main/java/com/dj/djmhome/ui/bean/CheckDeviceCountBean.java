package com.dj.djmhome.ui.bean;

/**
 * Reply of openapi/device/getConLimitNum, the device's session quota:
 * {"code", "msg", "data": {"availNumber", "remaintime", "consumableNumber", "consumabletypeNum"}}.
 */
public class CheckDeviceCountBean {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String availNumber;
        private String remaintime;
        private String consumableNumber;
        private String consumabletypeNum;

        public String getAvailNumber() {
            return availNumber;
        }

        public String getRemaintime() {
            return remaintime;
        }

        public String getConsumableNumber() {
            return consumableNumber;
        }

        public String getConsumabletypeNum() {
            return consumabletypeNum;
        }
    }
}
