// Stand-in for MPAndroidChart's BarData: keeps the data sets; the bar width is ignored (bars are not drawn).
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void setBarWidth(float barWidth) {
    }
}
