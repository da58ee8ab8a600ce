// Stand-in for MPAndroidChart's AxisBase: takes the axis settings, formatter and limit lines; none is
// drawn, so none is kept.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    public void setValueFormatter(ValueFormatter f) {
    }

    public void addLimitLine(LimitLine l) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void disableGridDashedLine() {
    }

    public void setGridColor(int color) {
    }

    public void setLabelCount(int count, boolean force) {
    }
}
