package com.dj.djmhome.ui.bean;

/**
 * The same newPhoneVerification reply as {@link GetMobileVericationResult}, read for the
 * consumable's handling code: data.consumableMap.conHandleTypeCode.
 */
public class GetMobileVericationResult3 {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ConsumableMap consumableMap;

        public ConsumableMap getConsumableMap() {
            return consumableMap;
        }
    }

    public static class ConsumableMap {
        private String conHandleTypeCode;

        public String getConHandleTypeCode() {
            return conHandleTypeCode;
        }
    }
}
