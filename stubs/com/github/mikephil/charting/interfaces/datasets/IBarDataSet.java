// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {

    /** One label per stack value, in the order of each entry's values. */
    String[] getStackLabels();

    /** Alpha (0..255) of the shade laid over a selected bar. */
    int getHighLightAlpha();
}
