// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

/** A stacked bar: its y is the sum of the stack values. Example: {2, 3.5} gives y = 5.5. */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }
}
