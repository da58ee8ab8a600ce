// Stand-in for MPAndroidChart's Legend (not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
