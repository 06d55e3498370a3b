package app.chart.expenses;

import B0.j_2;

import android.content.Context;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ValueMarkerView extends A0.g_2 {

    private final TextView textView;
    private final DecimalFormat decimalFormat;
    private final C0.d_2 axisFormatter;

    public ValueMarkerView(Context context, C0.d_2 axisFormatter) {
        super(context, R.layout.marker_view);
        this.axisFormatter = axisFormatter;
        textView = (TextView) findViewById(R.id.tvContent);
        // "##0.00" always prints two decimals, at least one integer digit and no grouping: 0.5
        // gives "0.50" and 1234.5 gives "1234.50".
        decimalFormat = new DecimalFormat("##0.00");

    }

    @Override
    public void b(j_2 e, D0.c_2 highlight) {

        String xValue = axisFormatter.d(e.g());
        textView.setText(String.format("%s\n%s", xValue, decimalFormat.format(e.c())));
        super.b(e, highlight);
    }

    @Override
    public J0.d_2 getOffset() {
        // Centers the view horizontally and lifts it by its full height, so a 120×60 view is
        // shifted by (-60, -60).
        return new J0.d_2(-(getWidth() / 2f), -getHeight());
    }

}
