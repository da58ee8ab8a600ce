// Stand-in for MPAndroidChart's YAxis: the top and bottom spaces are ignored.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public void setSpaceTop(float percent) {
    }

    public void setSpaceBottom(float percent) {
    }

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
