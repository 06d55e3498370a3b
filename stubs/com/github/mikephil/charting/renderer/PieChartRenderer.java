// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws a pie: slices (rings when there is a hole), the hole, then values, entry labels and icons.
 * Angles are in degrees, clockwise from 3 o'clock, starting at the chart's rotation angle; phase Y
 * of the animator scales every angle, so the pie unfolds while it animates.
 */
public class PieChartRenderer extends DataRenderer {

    private static final float DEG2RAD = (float) (Math.PI / 180.0);

    protected PieChart mChart;

    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mValueLinePaint.setStyle(Paint.Style.STROKE);
    }

    private float dp(float dp) {
        return dp * mChart.getResources().getDisplayMetrics().density;
    }

    /**
     * The gap between slices in pixels, or 0 when the set drops gaps automatically and some
     * non-empty slice is narrower at the outer edge than two gaps.
     */
    protected float getSliceSpace(IPieDataSet dataSet) {
        float space = dp(dataSet.getSliceSpace());
        if (space <= 0f || !dataSet.isAutomaticallyDisableSliceSpacingEnabled()) {
            return space;
        }
        PieData data = mChart.getData();
        float total = data == null ? 0f : data.getYValueSum();
        float radius = mChart.getRadius();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float value = Math.abs(dataSet.getEntryForIndex(i).getY());
            if (value > 0f && total > 0f && value / total * 360f * DEG2RAD * radius < 2f * space) {
                return 0f;
            }
        }
        return space;
    }

    private float holeRadius() {
        return mChart.isDrawHoleEnabled() ? mChart.getRadius() * mChart.getHoleRadius() / 100f : 0f;
    }

    /** Radius for text on the slices: the middle of the ring, or 0.64 of the radius without a hole. */
    private float labelRadius() {
        float radius = mChart.getRadius();
        return mChart.isDrawHoleEnabled() ? (radius + holeRadius()) / 2f : radius * 0.64f;
    }

    @Override
    public void drawData(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) {
            return;
        }
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float innerRadius = mChart.isDrawSlicesUnderHoleEnabled() ? 0f : holeRadius();
        float rotation = mChart.getRotationAngle();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float shift = dp(PieChart.SELECTION_SHIFT_DP);
        List<IPieDataSet> sets = data.getDataSets();
        int pos = 0;
        for (int s = 0; s < sets.size(); s++) {
            IPieDataSet set = sets.get(s);
            float space = getSliceSpace(set);
            int visibleSlices = 0;
            for (int j = 0; j < set.getEntryCount(); j++) {
                if (Math.abs(set.getEntryForIndex(j).getY()) > 0f) {
                    visibleSlices++;
                }
            }
            for (int j = 0; j < set.getEntryCount(); j++, pos++) {
                float sweep = drawAngles[pos] * phaseY;
                if (sweep <= 0f) {
                    continue;
                }
                float start = rotation + (pos == 0 ? 0f : absoluteAngles[pos - 1] * phaseX) * phaseY;
                // Highlighted slices are pushed out by the selection shift here, in the data pass,
                // whereas the library skips them in its data pass and draws them in a separate
                // highlight pass.
                float outer = radius + (mChart.isHighlighted(s, j) ? shift : 0f);
                float gap = visibleSlices > 1 ? space : 0f;
                mRenderPaint.setColor(set.getColor(j));
                slicePath(center, outer, innerRadius, start, sweep, gap);
                // Slices go straight onto the given canvas in this stub, whereas the library draws
                // them into its own bitmap and copies that onto the canvas in drawExtras.
                c.drawPath(mPath, mRenderPaint);
            }
        }
        MPPointF.recycleInstance(center);
    }

    /** A slice (or ring segment when inner > 0) trimmed by half a gap on each side. */
    private void slicePath(MPPointF center, float outer, float inner, float start, float sweep, float gap) {
        mPath.reset();
        float outerGap = gap / (DEG2RAD * outer);
        float outerSweep = Math.min(sweep - outerGap, 359.99f);
        if (outerSweep <= 0f) {
            outerGap = 0f;
            outerSweep = Math.min(sweep, 359.99f);
        }
        RectF outerRect = new RectF(center.x - outer, center.y - outer, center.x + outer, center.y + outer);
        if (inner > 0f) {
            float innerGap = Math.min(gap / (DEG2RAD * inner), sweep);
            float innerSweep = Math.min(sweep - innerGap, 359.99f);
            RectF innerRect = new RectF(center.x - inner, center.y - inner, center.x + inner, center.y + inner);
            mPath.arcTo(outerRect, start + outerGap / 2f, outerSweep, true);
            if (innerSweep > 0f) {
                mPath.arcTo(innerRect, start + innerGap / 2f + innerSweep, -innerSweep);
            } else {
                float mid = (start + sweep / 2f) * DEG2RAD;
                mPath.lineTo(center.x + inner * (float) Math.cos(mid), center.y + inner * (float) Math.sin(mid));
            }
        } else {
            mPath.moveTo(center.x, center.y);
            mPath.arcTo(outerRect, start + outerGap / 2f, outerSweep);
        }
        mPath.close();
    }

    /** The hole, in the chart's hole color (a transparent color leaves it open). */
    @Override
    public void drawExtras(Canvas c) {
        // Only the hole is drawn here, whereas the library's drawExtras also draws the transparent
        // circle around the hole and the center text.
        if (!mChart.isDrawHoleEnabled() || mChart.getData() == null) {
            return;
        }
        MPPointF center = mChart.getCenterCircleBox();
        mHolePaint.setColor(mChart.getHoleColor());
        c.drawCircle(center.x, center.y, holeRadius(), mHolePaint);
        MPPointF.recycleInstance(center);
    }

    /**
     * Values (in percent when the chart uses percent values), through each set's formatter. Inside
     * a slice they sit on the label radius; outside, at the end of a value line that starts at the
     * set's offset percentage of the ring, runs outwards by part 1 and sideways by part 2 (both in
     * halves of the radius). Entry labels and icons go on the label radius.
     */
    @Override
    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) {
            return;
        }
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float hole = holeRadius();
        float rotation = mChart.getRotationAngle();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float total = data.getYValueSum();
        float labelRadius = labelRadius();
        mEntryLabelPaint.setColor(mChart.getEntryLabelColor());
        mEntryLabelPaint.setTextSize(dp(PieChart.ENTRY_LABEL_TEXT_SIZE_DP));
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics labelMetrics = mEntryLabelPaint.getFontMetrics();
        float labelHeight = labelMetrics.descent - labelMetrics.ascent;

        List<IPieDataSet> sets = data.getDataSets();
        int pos = 0;
        for (IPieDataSet set : sets) {
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(dp(set.getValueTextSize()));
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            ValueFormatter formatter = set.getValueFormatter();
            boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            mValueLinePaint.setStrokeWidth(dp(set.getValueLineWidth()));
            float lineStart = mChart.isDrawHoleEnabled()
                    ? (radius - hole) * set.getValueLinePart1OffsetPercentage() / 100f + hole
                    : radius * set.getValueLinePart1OffsetPercentage() / 100f;
            float lineBend = lineStart + radius / 2f * set.getValueLinePart1Length();
            float lineEnd = radius / 2f * set.getValueLinePart2Length();

            for (int j = 0; j < set.getEntryCount(); j++, pos++) {
                PieEntry entry = set.getEntryForIndex(j);
                float angle = (pos == 0 ? 0f : absoluteAngles[pos - 1] * phaseX) + drawAngles[pos] / 2f;
                float mid = (rotation + angle * phaseY) * DEG2RAD;
                float cos = (float) Math.cos(mid);
                float sin = (float) Math.sin(mid);
                float value = mChart.isUsePercentValuesEnabled() && total > 0f
                        ? Math.abs(entry.getY()) / total * 100f : entry.getY();
                String text = formatter.getFormattedValue(value);
                boolean drawLabel = mChart.isDrawEntryLabelsEnabled() && entry.getLabel() != null;

                if (set.isDrawValuesEnabled() && outside) {
                    float x0 = center.x + lineStart * cos;
                    float y0 = center.y + lineStart * sin;
                    float x1 = center.x + lineBend * cos;
                    float y1 = center.y + lineBend * sin;
                    boolean right = cos >= 0f;
                    float x2 = right ? x1 + lineEnd : x1 - lineEnd;
                    if (set.getValueLineColor() != ColorTemplate.COLOR_NONE) {
                        mValueLinePaint.setColor(set.isUsingSliceColorAsValueLineColor()
                                ? set.getColor(j) : set.getValueLineColor());
                        c.drawLine(x0, y0, x1, y1, mValueLinePaint);
                        c.drawLine(x1, y1, x2, y1, mValueLinePaint);
                    }
                    mValuePaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    float gap = dp(2f);
                    c.drawText(text, right ? x2 + gap : x2 - gap, y1 - (fm.ascent + fm.descent) / 2f, mValuePaint);
                } else if (set.isDrawValuesEnabled()) {
                    mValuePaint.setTextAlign(Paint.Align.CENTER);
                    float x = center.x + labelRadius * cos;
                    float y = center.y + labelRadius * sin;
                    float baseline = y - (fm.ascent + fm.descent) / 2f + (drawLabel ? labelHeight / 2f : 0f);
                    c.drawText(text, x, baseline, mValuePaint);
                }

                if (drawLabel) {
                    float x = center.x + labelRadius * cos;
                    float y = center.y + labelRadius * sin;
                    float shift = set.isDrawValuesEnabled() && !outside ? -labelHeight / 2f : 0f;
                    c.drawText(entry.getLabel(), x, y + shift - (labelMetrics.ascent + labelMetrics.descent) / 2f,
                            mEntryLabelPaint);
                }

                Drawable icon = entry.getIcon();
                if (icon != null && set.isDrawIconsEnabled()) {
                    // Icons are drawn square here, sized from the intrinsic width and capped at 24
                    // dp, whereas the library draws them at their intrinsic size, moved by the
                    // set's icon offset.
                    int size = (int) Math.min(dp(24f), Math.max(icon.getIntrinsicWidth(), 1));
                    int x = (int) (center.x + labelRadius * cos);
                    int y = (int) (center.y + labelRadius * sin);
                    icon.setBounds(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
                    icon.draw(c);
                }
            }
        }
        MPPointF.recycleInstance(center);
    }
}
