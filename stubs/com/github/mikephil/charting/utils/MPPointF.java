// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.utils;

/** A point in pixels. */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Hands a point back after use. Points here are plain objects, so the garbage collector takes it. */
    public static void recycleInstance(MPPointF instance) {
    }
}
