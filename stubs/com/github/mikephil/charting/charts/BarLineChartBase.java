// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A chart with an x axis and a value axis on each side: maps values to pixels within the content
 * rectangle and draws the axes, their labels and (when enabled) grid lines. The whole x range is
 * always in view.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    /** Room kept on every side, in dp, so the outermost labels are not cut. */
    private static final float MIN_OFFSET_DP = 10f;
    private static final int Y_LABEL_COUNT = 6;

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected int mMaxVisibleCount = 100;
    private boolean mPinchZoomEnabled;
    private boolean mDrawGridBackground;
    private boolean mHighlightPerDragEnabled = true;

    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLinePaint = new Paint();
    private final Paint mGridPaint = new Paint();
    private final Paint mGridBackgroundPaint = new Paint();

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mAxisLinePaint.setColor(Color.GRAY);
        mAxisLinePaint.setStrokeWidth(dp(1f));
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(dp(0.5f));
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Values are written only while the chart has fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** Kept: nothing zooms here. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Kept: selection is by tap only here. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** The x range on screen: all of it, as nothing zooms. */
    public float getVisibleXRange() {
        calcMinMax();
        return mXAxis.getAxisRange();
    }

    /** Sets the axes' ranges from the data. */
    protected abstract void calcMinMax();

    @Override
    protected void notifyDataSetChanged() {
        calcMinMax();
    }

    protected float xToPixel(float x) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mXAxis.getAxisMinimum()) / mXAxis.getAxisRange() * content.width();
    }

    protected float pixelToX(float px) {
        RectF content = mViewPortHandler.getContentRect();
        return mXAxis.getAxisMinimum() + (px - content.left) / content.width() * mXAxis.getAxisRange();
    }

    protected float yToPixel(float y) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - mAxisLeft.getAxisMinimum()) / mAxisLeft.getAxisRange() * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calcMinMax();
        super.onDraw(canvas);
    }

    @Override
    protected void addOffsets(RectF offsets) {
        float min = dp(MIN_OFFSET_DP);
        if (mAxisLeft.isEnabled()) {
            offsets.left += widestLabel(mAxisLeft, yLabels()) + dp(mAxisLeft.getXOffset());
        }
        if (mAxisRight.isEnabled()) {
            offsets.right += widestLabel(mAxisRight, yLabels()) + dp(mAxisRight.getXOffset());
        }
        if (mXAxis.isEnabled()) {
            float room = textHeight(mXAxis) + dp(mXAxis.getYOffset());
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                offsets.bottom += room;
            } else {
                offsets.top += room;
            }
        }
        // The first and last x labels are centered on the content's edges: half of each may stick out.
        float halfLabel = mXAxis.isEnabled()
                ? widestLabel(mXAxis, Arrays.asList(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum())) / 2f : 0f;
        offsets.left += mAxisLeft.isEnabled() ? min : Math.max(min, halfLabel);
        offsets.top += min;
        offsets.right += mAxisRight.isEnabled() ? min : Math.max(min, halfLabel);
        offsets.bottom += min;
    }

    private void applyTextStyle(AxisBase axis) {
        mAxisLabelPaint.setTextSize(dp(axis.getTextSize()));
        mAxisLabelPaint.setColor(axis.getTextColor());
    }

    private float textHeight(AxisBase axis) {
        applyTextStyle(axis);
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float widestLabel(AxisBase axis, List<Float> values) {
        applyTextStyle(axis);
        float widest = 0f;
        for (float v : values) {
            widest = Math.max(widest, mAxisLabelPaint.measureText(axis.getValueFormatter().getFormattedValue(v)));
        }
        return widest;
    }

    /** A round step near raw: 1, 2 or 5 times a power of ten. Example: 73 gives 100, 0.3 gives 0.5. */
    private static float roundStep(float raw) {
        if (raw <= 0f || Float.isNaN(raw) || Float.isInfinite(raw)) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = n > 5 ? 10 : n > 2 ? 5 : n > 1 ? 2 : 1;
        return (float) (step * magnitude);
    }

    /** Positions from the first multiple of step at or above min up to max. */
    private static List<Float> ticks(float min, float max, float step) {
        List<Float> values = new ArrayList<>();
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-4 && i < 1000; i++) {
            values.add((float) (first + i * step));
        }
        return values;
    }

    /** Value labels on round steps; both sides show the left axis's range. */
    private List<Float> yLabels() {
        float step = roundStep(mAxisLeft.getAxisRange() / (Y_LABEL_COUNT - 1));
        return ticks(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum(), step);
    }

    /** As many x labels as fit the width, on round steps no finer than the granularity. */
    private List<Float> xLabels() {
        float min = mXAxis.getAxisMinimum();
        float max = mXAxis.getAxisMaximum();
        float sample = widestLabel(mXAxis, Arrays.asList(min, (min + max) / 2f, max)) + dp(12f);
        int count = Math.max(1, (int) (mViewPortHandler.getContentRect().width() / Math.max(sample, 1f)));
        float step = roundStep(mXAxis.getAxisRange() / count);
        float granularity = mXAxis.getGranularity();
        if (granularity > 0f) {
            step = (float) (Math.ceil(step / granularity) * granularity);
        }
        return ticks(min, max, step);
    }

    /** Grid background, grid lines, axis lines and labels. */
    protected void drawAxes(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        List<Float> yValues = yLabels();
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            for (float v : yValues) {
                canvas.drawLine(content.left, yToPixel(v), content.right, yToPixel(v), mGridPaint);
            }
        }
        drawYAxis(canvas, mAxisLeft, yValues, true);
        drawYAxis(canvas, mAxisRight, yValues, false);

        if (mXAxis.isEnabled()) {
            List<Float> xValues = xLabels();
            applyTextStyle(mXAxis);
            Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            float baseline = bottom ? content.bottom + dp(mXAxis.getYOffset()) - fm.ascent
                    : content.top - dp(mXAxis.getYOffset()) - fm.descent;
            mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
            for (float v : xValues) {
                float x = xToPixel(v);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, content.top, x, content.bottom, mGridPaint);
                }
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(v), x, baseline, mAxisLabelPaint);
            }
            canvas.drawLine(content.left, lineY, content.right, lineY, mAxisLinePaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, List<Float> values, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        applyTextStyle(axis);
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float lineX = left ? content.left : content.right;
        float textX = left ? lineX - dp(axis.getXOffset()) : lineX + dp(axis.getXOffset());
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v : values) {
            float baseline = yToPixel(v) - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v), textX, baseline, mAxisLabelPaint);
        }
        canvas.drawLine(lineX, content.top, lineX, content.bottom, mAxisLinePaint);
    }
}
