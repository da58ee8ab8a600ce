// Stand-in for MPAndroidChart's CombinedData: keeps the line, bar and candle data.
package com.github.mikephil.charting.data;

public class CombinedData {

    private LineData mLineData;
    private BarData mBarData;
    private CandleData mCandleData;

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(BarData data) {
        mBarData = data;
    }

    public void setData(CandleData data) {
        mCandleData = data;
    }

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }
}
