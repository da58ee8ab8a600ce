// Stand-in for MPAndroidChart's ChartData: keeps the data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {

    protected final List<T> mDataSets;

    public ChartData(List<T> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /**
     * Appends even null, which MPAndroidChart skips.
     */
    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }
}
