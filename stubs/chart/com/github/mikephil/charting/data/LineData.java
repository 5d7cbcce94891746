/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which Maven Central does
 * not serve: only the members that this app calls. It holds the chart data and draws nothing.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of a line chart.
 */
public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * The first series with this label, or null.
     */
    public LineDataSet getDataSetByLabel(String label, boolean ignorecase) {
        for (LineDataSet dataSet : dataSets) {
            if (ignorecase ? dataSet.getLabel().equalsIgnoreCase(label) : dataSet.getLabel().equals(label)) {
                return dataSet;
            }
        }
        return null;
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet dataSet : dataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }
}
