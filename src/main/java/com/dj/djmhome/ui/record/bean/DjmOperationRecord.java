/*
 * A serializable data holder for one operation record, made of thirty-one String fields that each
 * start as an empty string. Every field has a matching getter and setter. Two constructors are
 * offered: a no-argument one that keeps the empty defaults, and one that takes all thirty-one
 * values in field declaration order.
 */
package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding, removing or
 * retyping a field changes it, and previously serialized records will no longer deserialize.
 */
public class DjmOperationRecord implements Serializable {

    /**
     * The empty-string defaults mean a record built with the no-argument constructor returns ""
     * rather than null from every getter until a setter changes it.
     */
    private String _id = "";
    private String cid = "";
    private String customerID = "";
    private String ordernumber = "";
    private String optionname = "";
    private String opid = "";
    private String clientname = "";
    private String shopid = "";
    private String number = "";
    private String probeid = "";
    /**
     * time and date are kept as free-form strings. Nothing here parses or checks their format.
     */
    private String time = "";
    private String date = "";
    /**
     * Paired fields such as power/powerRecord, temperature/temperatureRecord and pressureRecord
     * are independent strings, and nothing in this class keeps them consistent with each other.
     */
    private String power = "";
    private String temperature = "";
    private String temperatureRecord = "";
    private String deviceid = "";
    private String devicecode = "";
    private String record = "";
    private String project = "";
    private String level = "";
    private String vacuo = "";
    private String location = "";
    private String powerRecord = "";
    private String cycle = "";
    private String mode = "";
    private String remark = "";
    private String program = "";
    private String pressureRecord = "";
    private String puissance = "";
    /**
     * LogTag and LogEndTag start with a capital letter, unlike the other fields. Their accessors
     * are getLogTag/setLogTag and getLogEndTag/setLogEndTag, and the setter parameters are
     * lower-case.
     */
    private String LogTag = "";
    private String LogEndTag = "";

    /**
     * Getters hand back the stored String reference. Strings are immutable, so a caller cannot
     * change the record through a returned value.
     */
    public String getCid() {
        return cid;
    }

    public String getClientname() {
        return clientname;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getCycle() {
        return cycle;
    }

    public String getDate() {
        return date;
    }

    public String getDevicecode() {
        return devicecode;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getLevel() {
        return level;
    }

    public String getLocation() {
        return location;
    }

    public String getLogEndTag() {
        return LogEndTag;
    }

    public String getLogTag() {
        return LogTag;
    }

    public String getMode() {
        return mode;
    }

    public String getNumber() {
        return number;
    }

    public String getOpid() {
        return opid;
    }

    public String getOptionname() {
        return optionname;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getPower() {
        return power;
    }

    public String getPowerRecord() {
        return powerRecord;
    }

    public String getPressureRecord() {
        return pressureRecord;
    }

    public String getProbeid() {
        return probeid;
    }

    public String getProgram() {
        return program;
    }

    public String getProject() {
        return project;
    }

    public String getPuissance() {
        return puissance;
    }

    public String getRecord() {
        return record;
    }

    public String getRemark() {
        return remark;
    }

    public String getShopid() {
        return shopid;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getTemperatureRecord() {
        return temperatureRecord;
    }

    public String getTime() {
        return time;
    }

    public String getVacuo() {
        return vacuo;
    }

    /**
     * The underscore survives into the accessor names get_id and set_id. Code that maps fields or
     * accessors by name depends on this spelling.
     */
    public String get_id() {
        return _id;
    }

    /**
     * Setters store exactly what they are given, with no trimming or checks. Passing null replaces
     * the empty default, and the getter then returns null.
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setClientname(String clientname) {
        this.clientname = clientname;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDevicecode(String devicecode) {
        this.devicecode = devicecode;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The parameter differs from the field only by letter case, so the plain assignment targets
     * the field without this.
     */
    public void setLogEndTag(String logEndTag) {
        LogEndTag = logEndTag;
    }

    public void setLogTag(String logTag) {
        LogTag = logTag;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOpid(String opid) {
        this.opid = opid;
    }

    public void setOptionname(String optionname) {
        this.optionname = optionname;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setPowerRecord(String powerRecord) {
        this.powerRecord = powerRecord;
    }

    public void setPressureRecord(String pressureRecord) {
        this.pressureRecord = pressureRecord;
    }

    public void setProbeid(String probeid) {
        this.probeid = probeid;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setPuissance(String puissance) {
        this.puissance = puissance;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setShopid(String shopid) {
        this.shopid = shopid;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setTemperatureRecord(String temperatureRecord) {
        this.temperatureRecord = temperatureRecord;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVacuo(String vacuo) {
        this.vacuo = vacuo;
    }

    /**
     * Accepts any string, including null, exactly like the other setters.
     */
    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Leaves every field at its "" initializer. Fill it through the setters afterwards.
     */
    public DjmOperationRecord() {

    }

    /**
     * Thirty-one positional String parameters in field declaration order, from _id to logEndTag.
     * Swapping two arguments still compiles and silently stores values in the wrong fields. null
     * arguments are stored as given, replacing the empty defaults.
     */
    public DjmOperationRecord(String _id, String cid, String customerID, String ordernumber, String optionname, String opid, String clientname, String shopid, String number, String probeid, String time, String date, String power, String temperature, String temperatureRecord, String deviceid, String devicecode, String record, String project, String level, String vacuo, String location, String powerRecord, String cycle, String mode, String remark, String program, String pressureRecord, String puissance, String logTag, String logEndTag) {
        this._id = _id;
        this.cid = cid;
        this.customerID = customerID;
        this.ordernumber = ordernumber;
        this.optionname = optionname;
        this.opid = opid;
        this.clientname = clientname;
        this.shopid = shopid;
        this.number = number;
        this.probeid = probeid;
        this.time = time;
        this.date = date;
        this.power = power;
        this.temperature = temperature;
        this.temperatureRecord = temperatureRecord;
        this.deviceid = deviceid;
        this.devicecode = devicecode;
        this.record = record;
        this.project = project;
        this.level = level;
        this.vacuo = vacuo;
        this.location = location;
        this.powerRecord = powerRecord;
        this.cycle = cycle;
        this.mode = mode;
        this.remark = remark;
        this.program = program;
        this.pressureRecord = pressureRecord;
        this.puissance = puissance;
        // The capitalised fields are assigned without this. because their parameter names are
        // lower-case.
        LogTag = logTag;
        LogEndTag = logEndTag;
    }
}
