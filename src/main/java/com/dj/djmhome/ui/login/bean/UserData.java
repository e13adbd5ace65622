/*
 * Holds one user's profile as twelve String fields, read and written through plain getters and
 * setters, and built either empty or from all twelve values at once. Every field, including age
 * and birthday, is kept as text with no parsing or checking. The class implements Serializable, so
 * instances can pass through Java serialization with their field values.
 */
package com.dj.djmhome.ui.login.bean;

import java.io.Serializable;

public class UserData implements Serializable {
    /**
     * None of the fields is validated or defaulted, so any of them may be null.
     */
    private String id;
    private String nickName;
    private String sex;
    private String birthday;
    /**
     * Age is stored as a String separate from birthday, and nothing here keeps the two consistent.
     */
    private String age;
    private String orgId;
    private String orgName;
    private String shopId;
    private String shopName;
    private String optionId;
    private String uniqueNumber;
    private String optionName;

    public String getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getSex() {
        return sex;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getUniqueNumber() {
        return uniqueNumber;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setUniqueNumber(String uniqueNumber) {
        this.uniqueNumber = uniqueNumber;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes without escaping, so a null field prints as
        // id='null' and a value that contains a quote is printed as is.
        return "UserData{" +
                "id='" + id + '\'' +
                ", nickName='" + nickName + '\'' +
                ", sex='" + sex + '\'' +
                ", birthday='" + birthday + '\'' +
                ", age='" + age + '\'' +
                ", orgId='" + orgId + '\'' +
                ", orgName='" + orgName + '\'' +
                ", shopId='" + shopId + '\'' +
                ", shopName='" + shopName + '\'' +
                ", optionId='" + optionId + '\'' +
                ", uniqueNumber='" + uniqueNumber + '\'' +
                ", optionName='" + optionName + '\'' +
                '}';
    }

    /**
     * Arguments are positional and all of type String, so two swapped values still compile. The
     * order here is id, nickName, sex, birthday, age, orgId, orgName, shopId, shopName, optionId,
     * uniqueNumber, optionName, which differs from the alphabetical order of the accessors.
     */
    public UserData(String id, String nickName, String sex, String birthday, String age, String orgId, String orgName, String shopId, String shopName, String optionId, String uniqueNumber, String optionName) {
        this.id = id;
        this.nickName = nickName;
        this.sex = sex;
        this.birthday = birthday;
        this.age = age;
        this.orgId = orgId;
        this.orgName = orgName;
        this.shopId = shopId;
        this.shopName = shopName;
        this.optionId = optionId;
        this.uniqueNumber = uniqueNumber;
        this.optionName = optionName;
    }

    /**
     * Leaves every field null until the setters fill it.
     */
    public UserData() {
    }
}
