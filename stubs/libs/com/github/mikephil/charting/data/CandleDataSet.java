// Stand-in for MPAndroidChart's CandleDataSet.
package com.github.mikephil.charting.data;

import android.graphics.Paint;

import java.util.List;

public class CandleDataSet extends DataSet<CandleEntry> {

    private int mShadowColor;
    private int mIncreasingColor;
    private Paint.Style mIncreasingPaintStyle = Paint.Style.STROKE;
    private int mDecreasingColor;
    private Paint.Style mDecreasingPaintStyle = Paint.Style.FILL;
    private int mNeutralColor;
    private boolean mShowCandleBar = true;

    public CandleDataSet(List<CandleEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
    }

    public void setIncreasingColor(int color) {
        mIncreasingColor = color;
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        mIncreasingPaintStyle = style;
    }

    public void setDecreasingColor(int color) {
        mDecreasingColor = color;
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
        mDecreasingPaintStyle = style;
    }

    public void setNeutralColor(int color) {
        mNeutralColor = color;
    }

    public void setShowCandleBar(boolean showCandleBar) {
        mShowCandleBar = showCandleBar;
    }
}
