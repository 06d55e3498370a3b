// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;

public class PieData extends ChartData<IPieDataSet> {

    public PieData(IPieDataSet dataSet) {
        super(new ArrayList<>(Collections.singletonList(dataSet)));
    }

    /** The sum of all slice values, taken as magnitudes. */
    public float getYValueSum() {
        float sum = 0f;
        for (IPieDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                sum += Math.abs(set.getEntryForIndex(i).getY());
            }
        }
        return sum;
    }
}
