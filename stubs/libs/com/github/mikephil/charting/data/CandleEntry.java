// Stand-in for MPAndroidChart's CandleEntry: keeps only x and the midpoint of the shadow high and low as y.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
    }
}
