// Stand-in for MPAndroidChart's DataSet/BaseDataSet: keeps the entries and the colour; the label and
// the value, icon and axis settings are ignored.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    protected final List<T> mEntries;
    private int mColor;

    public DataSet(List<T> entries, String label) {
        mEntries = entries;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setAxisDependency(AxisDependency dependency) {
    }
}
