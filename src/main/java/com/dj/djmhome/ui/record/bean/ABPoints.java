package com.dj.djmhome.ui.record.bean;

import java.io.Serializable;

/**
 * A pair of values for handles A and B (mode, power or temperature), kept in a record as JSON.
 */
public class ABPoints implements Serializable {
    private int a;
    private int b;

    public ABPoints(int a, int b) {
        this.a = a;
        this.b = b;
    }
}
