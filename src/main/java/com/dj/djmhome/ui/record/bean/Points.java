package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;

/**
 * One point of a session chart: x is the session second, y the value then.
 */
public class Points implements Serializable {
    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
