/*
 * A tap marker that shows the highlighted entry's x, formatted by the shared axis formatter, above
 * its y value with two decimals. It is drawn centred horizontally above the touched point.
 */
package app.chart.expenses;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import android.content.Context;
import android.widget.TextView;

import com.evtero.finance.R;

import java.text.DecimalFormat;

public class ValueMarkerView extends MarkerView {

    private final TextView textView;
    private final DecimalFormat decimalFormat;
    private final ValueFormatter axisFormatter;

    public ValueMarkerView(Context context, ValueFormatter axisFormatter) {
        super(context, R.layout.marker_view);
        this.axisFormatter = axisFormatter;
        textView = (TextView) findViewById(R.id.tvContent);
        // ##0.00 always prints two decimals: 1234.5 becomes 1234.50.
        decimalFormat = new DecimalFormat("##0.00");

    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        String xValue = axisFormatter.getFormattedValue(e.getX());
        // For a stacked BarEntry, getY is the total of its stack values.
        textView.setText(String.format("%s\n%s", xValue, decimalFormat.format(e.getY())));
        // The superclass measures and lays out the view, so it must run after the text is set.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifting by half the width and the full height puts the marker's bottom centre on the
        // point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }

}
