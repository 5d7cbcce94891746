/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which Maven Central does
 * not serve: only the members that this app calls. It holds the chart data and draws nothing.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * One labelled series of entries, drawn in one colour.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color;
    private float lineWidth;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean addEntry(Entry entry) {
        return entries.add(entry);
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getEntryCount() {
        return entries.size();
    }
}
