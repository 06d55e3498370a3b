// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** A value axis. Without a set maximum it leaves 10% of the range free above the highest value. */
public class YAxis extends AxisBase {

    @Override
    public void calculate(float dataMin, float dataMax) {
        float top = isAxisMaxCustom() ? dataMax : dataMax + Math.abs(dataMax - Math.min(0f, dataMin)) * 0.1f;
        super.calculate(dataMin, top);
    }
}
