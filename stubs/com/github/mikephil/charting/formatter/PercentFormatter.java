// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Shows a percentage with one decimal: 12.345 gives "12.3 %". */
public class PercentFormatter extends ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("#,##0.0");

    public PercentFormatter() {
        super();
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value) + " %";
    }
}
