// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Turns values and axis positions into text. By default: grouped, up to two decimals ("1,234.5"). */
public abstract class ValueFormatter {

    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.##");

    public String getFormattedValue(float value) {
        return mDefaultFormat.format(value);
    }
}
