// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * A view from a layout that the chart draws at a selected value. Subclasses fill it in
 * refreshContent and place it with getOffset; the chart keeps it inside its bounds.
 */
public class MarkerView extends RelativeLayout {

    private Chart<?> mChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    private void measureAndLayout() {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setChartView(Chart<?> chart) {
        mChart = chart;
    }

    /** Where the view's top-left corner goes relative to the value's point. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }

    /** Called before each drawing with the selected value; sizes the view to its new content. */
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    /** Draws the view at (posX, posY) plus its offset, moved back inside the chart where it would stick out. */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float left = posX + offset.x;
        float top = posY + offset.y;
        if (mChart != null) {
            left = Math.min(left, mChart.getWidth() - getWidth());
            top = Math.min(top, mChart.getHeight() - getHeight());
        }
        left = Math.max(0f, left);
        top = Math.max(0f, top);
        int saveId = canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
