// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * What both charts share: the data, the description and legend, the animation phases, the
 * selection made by a tap (passed on to the listener) and the marker drawn at it. Each draw lays
 * out the legend, leaves the rest of the view (less the extra offsets) to the subclass, then draws
 * the marker and the legend.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    /**
     * Never drawn in this stub. MPAndroidChart draws an enabled description's text in a corner of
     * the chart.
     */
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ChartAnimator mAnimator = new ChartAnimator(animation -> postInvalidateOnAnimation());
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected OnChartValueSelectedListener mSelectionListener;
    protected boolean mHighLightPerTapEnabled = true;
    protected Highlight[] mIndicesToHighlight;
    protected MarkerView mMarker;

    private float mExtraLeftOffset;
    private float mExtraTopOffset;
    private float mExtraRightOffset;
    private float mExtraBottomOffset;

    private final Paint mLegendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> mLegendLabels = new ArrayList<>();
    private final List<Integer> mLegendColors = new ArrayList<>();
    /** Each legend line as {first item, item after the last}. */
    private final List<int[]> mLegendLines = new ArrayList<>();
    private final List<Float> mLegendLineWidths = new ArrayList<>();
    private float mLegendWidth;
    private float mLegendHeight;

    private GestureDetector mGestureDetector;

    public Chart(Context context) {
        super(context);
        init(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /** dp to pixels on this screen. */
    protected float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Recomputes what the subclass derives from the data. */
    protected void notifyDataSetChanged() {
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** Extra room around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = left;
        mExtraTopOffset = top;
        mExtraRightOffset = right;
        mExtraBottomOffset = bottom;
    }

    /** Selects these values (null or empty: none) without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = (highs == null || highs.length == 0) ? null : highs;
        invalidate();
    }

    public boolean isHighlighted(int dataSetIndex, float x) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if (h.getDataSetIndex() == dataSetIndex && h.getX() == x) {
                return true;
            }
        }
        return false;
    }

    public void animateY(int durationMillis) {
        mAnimator.animateY(durationMillis, null);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        mAnimator.animateY(durationMillis, easing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighLightPerTapEnabled) {
            return super.onTouchEvent(event);
        }
        // Only single taps are handled in this stub. MPAndroidChart's bar and line charts also
        // drag, pinch-zoom and double-tap-zoom through their touch listener.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * A tap on a value selects it and tells the listener; a tap beside the values, or on the value
     * already selected, clears the selection.
     */
    private void onTap(float x, float y) {
        Highlight h = getHighlightByTouchPoint(x, y);
        Entry e = h == null ? null : getEntryForHighlight(h);
        Highlight last = mIndicesToHighlight == null ? null : mIndicesToHighlight[0];
        if (e == null || h.equalTo(last)) {
            highlightValues(null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightValues(new Highlight[]{h});
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(e, h);
            }
        }
    }

    /** The value under a point in pixels, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight h);

    /** Where the marker for h points to, in pixels. */
    protected abstract float[] getMarkerPosition(Highlight h);

    /** The legend's items, in order. */
    protected abstract void collectLegendEntries(List<String> labels, List<Integer> colors);

    /** Adds to the offsets (left, top, right, bottom in pixels) the room the subclass needs around its content. */
    protected void addOffsets(RectF offsets) {
    }

    /** Draws the data within the view port's content rectangle. */
    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        calculateOffsets();
        drawContent(canvas);
        drawMarkers(canvas);
        drawLegend(canvas);
    }

    protected void calculateOffsets() {
        RectF offsets = new RectF(dp(mExtraLeftOffset), dp(mExtraTopOffset), dp(mExtraRightOffset), dp(mExtraBottomOffset));
        measureLegend();
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled() && !mLegendLines.isEmpty()) {
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                float room = mLegendWidth + dp(mLegend.getXOffset());
                if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                    offsets.left += room;
                } else {
                    offsets.right += room;
                }
            } else {
                float room = mLegendHeight + dp(mLegend.getYOffset());
                if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                    offsets.top += room;
                } else {
                    offsets.bottom += room;
                }
            }
        }
        addOffsets(offsets);
        mViewPortHandler.restrainViewPort(offsets.left, offsets.top, offsets.right, offsets.bottom);
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarker == null || mIndicesToHighlight == null) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            Entry e = getEntryForHighlight(h);
            if (e == null) {
                continue;
            }
            // Unlike MPAndroidChart, which skips a marker whose position falls outside the content
            // bounds, this stub draws a marker for every highlight that has an entry, wherever it
            // falls.
            float[] pos = getMarkerPosition(h);
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }

    /**
     * Splits the legend into lines: one item a line when vertical; when horizontal, as many as fit
     * the width if word wrap is on, otherwise all on one line. A vertical legend takes at most half
     * the width.
     */
    private void measureLegend() {
        mLegendLabels.clear();
        mLegendColors.clear();
        mLegendLines.clear();
        mLegendLineWidths.clear();
        mLegendWidth = 0f;
        mLegendHeight = 0f;
        if (!mLegend.isEnabled()) {
            return;
        }
        collectLegendEntries(mLegendLabels, mLegendColors);
        if (mLegendLabels.isEmpty()) {
            return;
        }
        mLegendTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mLegendTextPaint.setColor(mLegend.getTextColor());
        float formSize = dp(mLegend.getFormSize());
        float formToText = dp(mLegend.getFormToTextSpace());
        float xSpace = dp(mLegend.getXEntrySpace());
        float available = getWidth() - dp(mExtraLeftOffset) - dp(mExtraRightOffset) - 2 * dp(mLegend.getXOffset());
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;

        int lineStart = 0;
        float lineWidth = 0f;
        for (int i = 0; i < mLegendLabels.size(); i++) {
            String label = mLegendLabels.get(i);
            float itemWidth = formSize + formToText + mLegendTextPaint.measureText(label == null ? "" : label);
            boolean newLine = i > lineStart && (vertical
                    || (mLegend.isWordWrapEnabled() && lineWidth + xSpace + itemWidth > available));
            if (newLine) {
                mLegendLines.add(new int[]{lineStart, i});
                mLegendLineWidths.add(lineWidth);
                lineStart = i;
                lineWidth = 0f;
            }
            lineWidth += (i > lineStart ? xSpace : 0f) + itemWidth;
        }
        mLegendLines.add(new int[]{lineStart, mLegendLabels.size()});
        mLegendLineWidths.add(lineWidth);

        for (float w : mLegendLineWidths) {
            mLegendWidth = Math.max(mLegendWidth, w);
        }
        if (vertical) {
            mLegendWidth = Math.min(mLegendWidth, getWidth() / 2f);
        }
        int lines = mLegendLines.size();
        mLegendHeight = lines * lineHeight() + (lines - 1) * dp(mLegend.getYEntrySpace());
    }

    private float lineHeight() {
        Paint.FontMetrics fm = mLegendTextPaint.getFontMetrics();
        return Math.max(fm.descent - fm.ascent, dp(mLegend.getFormSize()));
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mLegendLines.isEmpty()) {
            return;
        }
        float xOffset = dp(mLegend.getXOffset());
        float yOffset = dp(mLegend.getYOffset());
        float formSize = dp(mLegend.getFormSize());
        float formToText = dp(mLegend.getFormToTextSpace());
        float xSpace = dp(mLegend.getXEntrySpace());
        float lineHeight = lineHeight();
        float lineStep = lineHeight + dp(mLegend.getYEntrySpace());
        boolean left = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT;
        float areaLeft = dp(mExtraLeftOffset) + xOffset;
        float areaRight = getWidth() - dp(mExtraRightOffset) - xOffset;
        float top = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
                ? dp(mExtraTopOffset) + yOffset
                : getHeight() - dp(mExtraBottomOffset) - yOffset - mLegendHeight;
        Paint.FontMetrics fm = mLegendTextPaint.getFontMetrics();

        int saveId = canvas.save();
        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            float clipLeft = left ? areaLeft : areaRight - mLegendWidth;
            canvas.clipRect(clipLeft, top, clipLeft + mLegendWidth, top + mLegendHeight);
        }
        for (int line = 0; line < mLegendLines.size(); line++) {
            int[] range = mLegendLines.get(line);
            float lineWidth = Math.min(mLegendLineWidths.get(line), areaRight - areaLeft);
            float x = left ? areaLeft : areaRight - (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL ? mLegendWidth : lineWidth);
            float lineTop = top + line * lineStep;
            float centerY = lineTop + lineHeight / 2f;
            float baseline = centerY - (fm.ascent + fm.descent) / 2f;
            for (int i = range[0]; i < range[1]; i++) {
                mLegendFormPaint.setColor(mLegendColors.get(i));
                canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mLegendFormPaint);
                x += formSize + formToText;
                String label = mLegendLabels.get(i) == null ? "" : mLegendLabels.get(i);
                canvas.drawText(label, x, baseline, mLegendTextPaint);
                x += mLegendTextPaint.measureText(label) + xSpace;
            }
        }
        canvas.restoreToCount(saveId);
    }
}
