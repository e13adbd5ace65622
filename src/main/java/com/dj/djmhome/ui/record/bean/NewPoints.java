package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;

/**
 * One point of a two-handle session chart: x is the session second, y1 and y2 the values of
 * handles A and B then.
 */
public class NewPoints implements Serializable {
    private int x;
    private int y1;
    private int y2;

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
}
