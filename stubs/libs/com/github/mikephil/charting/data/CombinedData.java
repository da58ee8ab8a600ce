// Stand-in for MPAndroidChart's CombinedData: keeps the line data; bar and candle data are ignored
// (only lines are drawn).
package com.github.mikephil.charting.data;

public class CombinedData {

    private LineData mLineData;

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(BarData data) {
    }

    public void setData(CandleData data) {
    }

    public LineData getLineData() {
        return mLineData;
    }
}
