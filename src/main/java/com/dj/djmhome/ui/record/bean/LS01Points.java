package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;

/**
 * One point of an LS01 session chart: x is the session second; y1..y4 the 3M takt, 3M strength,
 * 10M takt and 10M strength then.
 */
public class LS01Points implements Serializable {
    private int x;
    private int y1;
    private int y2;
    private int y3;
    private int y4;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
    }

    public int getY3() {
        return y3;
    }

    public void setY3(int y3) {
        this.y3 = y3;
    }

    public int getY4() {
        return y4;
    }

    public void setY4(int y4) {
        this.y4 = y4;
    }
}
