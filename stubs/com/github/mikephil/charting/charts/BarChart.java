// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars of stacked values: each entry's values are piled up from zero (negative ones downwards),
 * each in its data set's color for that stack position. Values are written inside their segment,
 * or above the bar; a tap selects the bar under it.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightFullBarEnabled;
    private boolean mFitBars;

    private final Paint mBarPaint = new Paint();
    private final Paint mShadowPaint = new Paint();
    private final Paint mHighlightPaint = new Paint();
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mShadowPaint.setColor(Color.rgb(215, 215, 215));
        mHighlightPaint.setColor(Color.BLACK);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** A light full-height bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Above: each bar's total over the bar; otherwise each stack value inside its segment. */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Kept: here a selection always covers the whole bar. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        // Stored but never read: in this stub a tap always selects and highlights the whole bar,
        // and the highlight carries no stack position. In MPAndroidChart, turning this off makes a
        // tap on a stacked bar highlight only the segment under it.
        mHighlightFullBarEnabled = enabled;
    }

    /** Widens an x range taken from the data by half a bar on each side, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
        invalidate();
    }

    @Override
    protected void calcMinMax() {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = 0f;
        float yMax = 0f;
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    float[] stack = stackBounds(e);
                    yMin = Math.min(yMin, stack[0]);
                    yMax = Math.max(yMax, stack[1]);
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 0f;
        }
        if (mFitBars && mData != null) {
            xMin -= mData.getBarWidth() / 2f;
            xMax += mData.getBarWidth() / 2f;
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
    }

    /** {lowest, highest} point of the entry's stack: negatives pile below zero, the rest above. */
    private static float[] stackBounds(BarEntry e) {
        float[] vals = e.getYVals();
        if (vals == null) {
            return new float[]{Math.min(0f, e.getY()), Math.max(0f, e.getY())};
        }
        float neg = 0f;
        float pos = 0f;
        for (float v : vals) {
            if (v < 0f) {
                neg += v;
            } else {
                pos += v;
            }
        }
        return new float[]{neg, pos};
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawAxes(canvas);
        RectF content = mViewPortHandler.getContentRect();
        int saveId = canvas.save();
        canvas.clipRect(content);
        float phaseY = mAnimator.getPhaseY();
        float halfBar = mData.getBarWidth() / 2f;
        boolean drawValues = mData.getEntryCount() < mMaxVisibleCount;
        List<IBarDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            mValuePaint.setTextSize(dp(set.getValueTextSize()));
            mValuePaint.setColor(set.getValueTextColor());
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xToPixel(e.getX() - halfBar);
                float right = xToPixel(e.getX() + halfBar);
                if (mDrawBarShadow) {
                    canvas.drawRect(left, content.top, right, content.bottom, mShadowPaint);
                }
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float pos = 0f;
                float neg = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from = vals[k] < 0f ? neg : pos;
                    float to = from + vals[k];
                    if (vals[k] < 0f) {
                        neg = to;
                    } else {
                        pos = to;
                    }
                    float top = yToPixel(Math.max(from, to) * phaseY);
                    float bottom = yToPixel(Math.min(from, to) * phaseY);
                    mBarPaint.setColor(set.getColor(k));
                    canvas.drawRect(left, top, right, bottom, mBarPaint);
                    if (drawValues && set.isDrawValuesEnabled() && !mDrawValueAboveBar
                            && vals[k] != 0f && bottom - top >= textHeight) {
                        float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
                        canvas.drawText(set.getValueFormatter().getFormattedValue(vals[k]),
                                (left + right) / 2f, baseline, mValuePaint);
                    }
                }
                if (drawValues && set.isDrawValuesEnabled() && mDrawValueAboveBar) {
                    canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()),
                            (left + right) / 2f, yToPixel(pos * phaseY) - dp(3f), mValuePaint);
                }
                if (isHighlighted(s, e.getX())) {
                    mHighlightPaint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(left, yToPixel(pos * phaseY), right, yToPixel(neg * phaseY), mHighlightPaint);
                }
            }
        }
        canvas.restoreToCount(saveId);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || !mViewPortHandler.getContentRect().contains(x, y)) {
            return null;
        }
        float xValue = pixelToX(x);
        float halfBar = mData.getBarWidth() / 2f;
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<IBarDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float distance = Math.abs(e.getX() - xValue);
                if (distance <= halfBar && distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        IBarDataSet set = mData == null ? null : mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == h.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    /** The top of the bar's positive stack. */
    @Override
    protected float[] getMarkerPosition(Highlight h) {
        Entry e = getEntryForHighlight(h);
        float top = e instanceof BarEntry ? stackBounds((BarEntry) e)[1] : h.getY();
        return new float[]{xToPixel(h.getX()), yToPixel(top * mAnimator.getPhaseY())};
    }

    /** One item per stack label in its stack color; a set without stack labels shows its own label. */
    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (IBarDataSet set : mData.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (stackLabels != null && stackLabels.length > 0) {
                for (int k = 0; k < stackLabels.length; k++) {
                    labels.add(stackLabels[k]);
                    colors.add(set.getColor(k));
                }
            } else {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }
}
