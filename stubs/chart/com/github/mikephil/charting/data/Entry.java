/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which Maven Central does
 * not serve: only the members that this app calls. It holds the chart data and draws nothing.
 */
package com.github.mikephil.charting.data;

/**
 * One point of a series.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
