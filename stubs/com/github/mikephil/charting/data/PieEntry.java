// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/** One slice: its value, label, optional icon and the caller's own data. */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label, Drawable icon, Object data) {
        super(0f, value, icon, data);
        this.label = label;
    }

    public PieEntry(float value, String label, Object data) {
        this(value, label, null, data);
    }

    public String getLabel() {
        return label;
    }
}
