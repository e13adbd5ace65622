/*
 * Holds the reply to a brand-device check: a success flag, a message and a data block with three
 * validation results, for employee, consumable and order, each kept as a String. The data block is
 * a non-static inner class, so creating one needs an existing VerifyByDeviceCodeBean, and it keeps
 * a hidden reference to it. No member interprets the validation strings; callers must read and
 * compare them.
 */
package com.dj.djmhome.ui.choose.bean;

import java.io.Serializable;

/**
 * 校验品牌设备   返回数据实体类
 */
public class VerifyByDeviceCodeBean implements Serializable {

    private VerifyByDeviceCodeData data;
    private boolean success;
    private String messages;

    /**
     * The only constructor, so all three values must be given; data may be null, in which case
     * getData returns null and toString prints data=null.
     */
    public VerifyByDeviceCodeBean(VerifyByDeviceCodeData data, boolean success,String messages) {
        this.data = data;
        this.success = success;
        this.messages = messages;
    }

    public VerifyByDeviceCodeData getData() {
        return data;
    }

    public String getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setData(VerifyByDeviceCodeData data) {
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
        return "VerifyByDeviceCodeBean{" +
                "data=" + data +
                ", success=" + success +
                ", messages='" + messages + '\'' +
                '}';
    }

    public class VerifyByDeviceCodeData implements Serializable {

        /**
         * Stored as strings rather than booleans, so whatever reads them decides what counts as
         * passed.
         */
        private String employeevalidation;
        private String consumablevalidation;
        private String ordervalidation;

        public String getConsumablevalidation() {
            return consumablevalidation;
        }

        public String getEmployeevalidation() {
            return employeevalidation;
        }

        public String getOrdervalidation() {
            return ordervalidation;
        }

        public void setConsumablevalidation(String consumablevalidation) {
            this.consumablevalidation = consumablevalidation;
        }

        public void setEmployeevalidation(String employeevalidation) {
            this.employeevalidation = employeevalidation;
        }

        public void setOrdervalidation(String ordervalidation) {
            this.ordervalidation = ordervalidation;
        }

        @Override
        public String toString() {
            return "VerifyByDeviceCodeData{" +
                    "employeevalidation='" + employeevalidation + '\'' +
                    ", consumablevalidation='" + consumablevalidation + '\'' +
                    ", ordervalidation='" + ordervalidation + '\'' +
                    '}';
        }
    }
}
