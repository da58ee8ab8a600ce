// Stand-in for MPAndroidChart's MPPointF: takes a point; nothing reads it, so it is not kept.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public MPPointF(float x, float y) {
    }
}
