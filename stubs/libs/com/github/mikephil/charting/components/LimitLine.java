// Stand-in for MPAndroidChart's LimitLine: takes the limit, label and line settings; none is drawn.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

    public LimitLine(float limit, String label) {
    }

    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }
}
