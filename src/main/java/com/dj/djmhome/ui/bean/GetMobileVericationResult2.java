package com.dj.djmhome.ui.bean;

/**
 * The same newPhoneVerification reply as {@link GetMobileVericationResult}, read for the
 * consumable's type number: data.consumableMap.consumabletypeNum.
 */
public class GetMobileVericationResult2 {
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
        private String consumabletypeNum;

        public String getConsumabletypeNum() {
            return consumabletypeNum;
        }
    }
}
