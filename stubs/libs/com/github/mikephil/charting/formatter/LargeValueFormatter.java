// Stand-in for MPAndroidChart's LargeValueFormatter (only set on an axis whose labels are hidden; the
// stand-in draws no labels, so it keeps the base formatting).
package com.github.mikephil.charting.formatter;

public class LargeValueFormatter extends ValueFormatter {
}
