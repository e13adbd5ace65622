package com.dj.djmhome.ui.bean;

/**
 * Reply of Facility/newPhoneVerification (layered employee/order/consumable verification):
 * {"success", "messages", "data": {"employeeMap", "orderMap", "consumableMap"}}; any map may be null.
 */
public class GetMobileVericationResult {
    private boolean success;
    private String messages;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessages() {
        return messages;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private EmployeeMap employeeMap;
        private OrderMap orderMap;
        private ConsumableMap consumableMap;

        public EmployeeMap getEmployeeMap() {
            return employeeMap;
        }

        public OrderMap getOrderMap() {
            return orderMap;
        }

        public ConsumableMap getConsumableMap() {
            return consumableMap;
        }
    }

    /** The employee who was checked. */
    public static class EmployeeMap {
        private String orgid;
        private String opid;
        private String opname;
    }

    /** The order: its client, its order code and the session time it grants (seconds as text). */
    public static class OrderMap {
        private String clientid;
        private String remaintime;
        private String verification;

        public String getClientid() {
            return clientid;
        }

        public String getRemaintime() {
            return remaintime;
        }

        public String getVerification() {
            return verification;
        }
    }

    /** The consumable that was scanned. */
    public static class ConsumableMap {
        private String consumablenumber;

        public String getConsumablenumber() {
            return consumablenumber;
        }
    }
}
