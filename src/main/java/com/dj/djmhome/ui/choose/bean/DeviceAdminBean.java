/*
 * Holds the reply to a login-account lookup as plain serializable objects: a status code, a
 * success flag, a message and a data block. The data block groups three sections (employee, order
 * and consumable), each a nested class with string fields behind getters and setters. Every nested
 * class here is a non-static inner class, so each of its objects is tied to an instance of the
 * class around it, and serializing one also serializes that enclosing chain. No member holds
 * logic: values go in through the constructor or setters and come back out unchanged.
 */
package com.dj.djmhome.ui.choose.bean;

import java.io.Serializable;

/**
 *   获取登陆账号信息  返回数据实体类
 */
public class DeviceAdminBean implements Serializable {

    private int code;
    private DeviceAdminData data;
    private boolean success;
    private String messages;

    /**
     * Declaring this constructor removes the implicit no-argument one, so a caller must pass all
     * three values; code is not among them and stays 0 until setCode is called.
     */
    public DeviceAdminBean(DeviceAdminData data, boolean success,String messages) {
        this.data = data;
        this.success = success;
        this.messages = messages;
    }

    public int getCode() {
        return code;
    }

    public DeviceAdminData getData() {
        return data;
    }

    public String getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DeviceAdminData data) {
        this.data = data;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // Prints data, success and messages but not code, so a logged reply never shows the status
        // code.
        return "OperatorLoginMsg{" +
                "data='" + data + '\'' +
                ", success=" + success +
                ", messages='" + messages + '\'' +
                '}';
    }

    /**
     * A non-static inner class: creating one needs an existing DeviceAdminBean, as in bean.new
     * DeviceAdminData(), and each instance keeps a hidden reference to that bean.
     */
    public class DeviceAdminData implements Serializable {

        /**
         * The three sections are independent and any of them may be null; string concatenation in
         * toString then prints the word null for that section.
         */
        private EmployeeData employeeMap;
        private OrderData orderMap;
        private ConsumableData consumableMap;

        public ConsumableData getConsumableMap() {
            return consumableMap;
        }

        public EmployeeData getEmployeeMap() {
            return employeeMap;
        }

        public OrderData getOrderMap() {
            return orderMap;
        }

        public void setConsumableMap(ConsumableData consumableMap) {
            this.consumableMap = consumableMap;
        }

        public void setEmployeeMap(EmployeeData employeeMap) {
            this.employeeMap = employeeMap;
        }

        public void setOrderMap(OrderData orderMap) {
            this.orderMap = orderMap;
        }

        @Override
        public String toString() {
            return "DeviceAdminData{" +
                    "employeeMap=" + employeeMap +
                    ", orderMap=" + orderMap +
                    ", consumableMap=" + consumableMap +
                    '}';
        }

        /**
         * This inner class of DeviceAdminData needs an enclosing DeviceAdminData instance to
         * exist. Like its outer classes, it implements Serializable.
         */
        public class EmployeeData implements Serializable {

            /**
             * The three identifiers are plain strings with no checks; the setters store null or
             * empty values as given.
             */
            private String orgid;
            private String opid;
            private String opname;

            public String getOpid() {
                return opid;
            }

            public String getOpname() {
                return opname;
            }

            public String getOrgid() {
                return orgid;
            }

            public void setOpid(String opid) {
                this.opid = opid;
            }

            public void setOpname(String opname) {
                this.opname = opname;
            }

            public void setOrgid(String orgid) {
                this.orgid = orgid;
            }

            @Override
            public String toString() {
                return "EmployeeData{" +
                        "orgid='" + orgid + '\'' +
                        ", opid='" + opid + '\'' +
                        ", opname='" + opname + '\'' +
                        '}';
            }
        }

        /**
         * Every value here, including age and remaintime, is kept as a String, so any comparison
         * or arithmetic on them needs parsing by the caller.
         */
        public class OrderData implements Serializable {

            private String clientid;
            private String shopid;
            private String verification;
            private String age;
            private String devicecode;
            private String remaintime;
            private String customername;

            public String getAge() {
                return age;
            }

            public String getClientid() {
                return clientid;
            }

            public String getCustomername() {
                return customername;
            }

            public String getDevicecode() {
                return devicecode;
            }

            public String getRemaintime() {
                return remaintime;
            }

            public String getShopid() {
                return shopid;
            }

            public String getVerification() {
                return verification;
            }

            public void setAge(String age) {
                this.age = age;
            }

            public void setClientid(String clientid) {
                this.clientid = clientid;
            }

            public void setCustomername(String customername) {
                this.customername = customername;
            }

            public void setDevicecode(String devicecode) {
                this.devicecode = devicecode;
            }

            public void setRemaintime(String remaintime) {
                this.remaintime = remaintime;
            }

            public void setShopid(String shopid) {
                this.shopid = shopid;
            }

            public void setVerification(String verification) {
                this.verification = verification;
            }

            @Override
            public String toString() {
                // Each value is wrapped in single quotes, so a null field prints as 'null' and an
                // empty one as '', which keeps the two cases apart in logs.
                return "OrderData{" +
                        "clientid='" + clientid + '\'' +
                        ", shopid='" + shopid + '\'' +
                        ", verification='" + verification + '\'' +
                        ", age='" + age + '\'' +
                        ", devicecode='" + devicecode + '\'' +
                        ", remaintime='" + remaintime + '\'' +
                        ", customername='" + customername + '\'' +
                        '}';
            }
        }

        /**
         * Carries one consumable identifier string; like the other sections it can only be created
         * through an existing DeviceAdminData instance.
         */
        public class ConsumableData implements Serializable {

            private String consumablenumber;

            public String getConsumablenumber() {
                return consumablenumber;
            }

            public void setConsumablenumber(String consumablenumber) {
                this.consumablenumber = consumablenumber;
            }

            @Override
            public String toString() {
                return "ConsumableData{" +
                        "consumablenumber='" + consumablenumber + '\'' +
                        '}';
            }
        }
    }
}
