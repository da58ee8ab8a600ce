// Stand-in for MPAndroidChart's Highlight (a parameter type only).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
