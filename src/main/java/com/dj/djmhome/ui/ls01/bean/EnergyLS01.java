/*
 * Holds the settings of one step as seven int values (step, face, time, takt3, strength3, takt10
 * and strength10), with a getter and setter for each. The seven-argument constructor takes them in
 * that order, and the empty one leaves all seven at zero.
 */
package com.dj.djmhome.ui.ls01.bean;

import java.io.Serializable;

public class EnergyLS01 implements Serializable {

    /**
     * Instances are mutable, so a setter called on an entry of a shared table changes that entry
     * for every reader of the table.
     */
    private int step;
    private int face;
    private int time;
    private int takt3;
    private int strength3;
    private int takt10;
    private int strength10;

    public int getFace() {
        return face;
    }

    public int getStep() {
        return step;
    }

    public int getStrength10() {
        return strength10;
    }

    public int getStrength3() {
        return strength3;
    }

    public int getTakt10() {
        return takt10;
    }

    public int getTakt3() {
        return takt3;
    }

    public int getTime() {
        return time;
    }

    public void setFace(int face) {
        this.face = face;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStrength10(int strength10) {
        this.strength10 = strength10;
    }

    public void setStrength3(int strength3) {
        this.strength3 = strength3;
    }

    public void setTakt10(int takt10) {
        this.takt10 = takt10;
    }

    public void setTakt3(int takt3) {
        this.takt3 = takt3;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * All seven arguments are positional ints, so swapped values still compile.
     */
    public EnergyLS01(int step, int face, int time, int takt3, int strength3, int takt10, int strength10) {
        this.step = step;
        this.face = face;
        this.time = time;
        this.takt3 = takt3;
        this.strength3 = strength3;
        this.takt10 = takt10;
        this.strength10 = strength10;
    }

    public EnergyLS01() {
    }
}
