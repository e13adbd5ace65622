/*
 * Serializable holder for a mode value and a pressure value, each a String paired with an optional
 * list of Points. The strings default to empty and both lists start as null.
 */
package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;
import java.util.List;

public class ModeAndPressureRecord implements Serializable {

    private String mode = "";
    /**
     * Null until set, so callers must check before iterating. If the list holds a Points element
     * that is not Serializable, writing this object fails.
     */
    private List<Points> modeRecord = null;
    private String pressure = "";
    private List<Points> pressureRecord = null;

    public String getMode() {
        return mode;
    }

    public List<Points> getModeRecord() {
        return modeRecord;
    }

    public String getPressure() {
        return pressure;
    }

    public List<Points> getPressureRecord() {
        return pressureRecord;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in this record.
     */
    public void setModeRecord(List<Points> modeRecord) {
        this.modeRecord = modeRecord;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public void setPressureRecord(List<Points> pressureRecord) {
        this.pressureRecord = pressureRecord;
    }

    public ModeAndPressureRecord() {

    }

    public ModeAndPressureRecord(String mode, List<Points> modeRecord, String pressure, List<Points> pressureRecord) {
        this.mode = mode;
        this.modeRecord = modeRecord;
        this.pressure = pressure;
        this.pressureRecord = pressureRecord;
    }
}
