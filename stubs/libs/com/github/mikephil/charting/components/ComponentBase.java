// Stand-in for MPAndroidChart's ComponentBase: the enabled flag is ignored.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}
