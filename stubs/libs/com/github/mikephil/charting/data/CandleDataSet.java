// Stand-in for MPAndroidChart's CandleDataSet: the candle colours and styles are ignored (candles are
// not drawn).
package com.github.mikephil.charting.data;

import android.graphics.Paint;

import java.util.List;

public class CandleDataSet extends DataSet<CandleEntry> {

    public CandleDataSet(List<CandleEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setShadowColor(int color) {
    }

    public void setIncreasingColor(int color) {
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
    }

    public void setDecreasingColor(int color) {
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
    }

    public void setNeutralColor(int color) {
    }

    public void setShowCandleBar(boolean showCandleBar) {
    }
}
