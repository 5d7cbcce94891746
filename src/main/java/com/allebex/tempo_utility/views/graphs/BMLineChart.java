package com.allebex.tempo_utility.views.graphs;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

/**
 * The burst chart of the details screen: named series that the devices fill entry by entry.
 */
public class BMLineChart extends LineChart {

    private int lineWidth;

    public BMLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empties the chart.
     */
    public void init(String description, int lineWidth) {
        this.lineWidth = lineWidth;
        setContentDescription(description);
        setData(new LineData());
    }

    /**
     * Replaces the series with one empty series per label, drawn in the matching colour.
     */
    public void setLabels(String[] labels, int[] colours) {
        LineData data = new LineData();
        for (int i = 0; i < labels.length; i++) {
            LineDataSet dataSet = new LineDataSet(new ArrayList<Entry>(), labels[i]);
            dataSet.setColor(colours[i]);
            dataSet.setLineWidth(lineWidth);
            data.addDataSet(dataSet);
        }
        setData(data);
    }

    /**
     * The entries of all series together.
     */
    public int getEntryCount() {
        return getData() == null ? 0 : getData().getEntryCount();
    }

    public Entry getEntry(String label, int i) {
        return getData().getDataSetByLabel(label, false).getEntryForIndex(i);
    }

    public void addEntry(String label, float x, float y) {
        getData().getDataSetByLabel(label, false).addEntry(new Entry(x, y));
        invalidate();
    }
}
