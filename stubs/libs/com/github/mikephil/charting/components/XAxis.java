// Stand-in for MPAndroidChart's XAxis: the position is ignored.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public void setPosition(XAxisPosition pos) {
    }

    public enum XAxisPosition {
        BOTTOM, TOP_INSIDE
    }
}
