// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {

    /** Gap between slices, in dp. */
    float getSliceSpace();

    boolean isAutomaticallyDisableSliceSpacingEnabled();

    PieDataSet.ValuePosition getYValuePosition();

    /** ColorTemplate.COLOR_NONE draws no value lines. */
    int getValueLineColor();

    boolean isUsingSliceColorAsValueLineColor();

    /** In dp. */
    float getValueLineWidth();

    /** Where a value line starts, in percent of the ring (or of the radius without a hole). */
    float getValueLinePart1OffsetPercentage();

    float getValueLinePart1Length();

    float getValueLinePart2Length();
}
