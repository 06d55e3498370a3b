// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * A pie of the entries' values (as magnitudes), drawn by its renderer into the largest circle that
 * fits the content rectangle, less the room that values written outside the slices need. A tap on
 * a slice selects it (the slice moves outwards) and tells the listener.
 */
public class PieChart extends Chart<PieData> {

    /** How far a selected slice moves outwards, in dp. */
    public static final float SELECTION_SHIFT_DP = 6f;
    public static final float ENTRY_LABEL_TEXT_SIZE_DP = 12f;

    private DataRenderer mRenderer;
    private final RectF mCircleBox = new RectF();
    private float[] mDrawAngles = new float[0];
    private float[] mAbsoluteAngles = new float[0];

    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadiusPercent = 50f;
    private boolean mDrawSlicesUnderHole;
    private boolean mDrawRoundedSlices;
    private boolean mDrawCenterText = true;
    private boolean mDrawEntryLabels = true;
    private int mEntryLabelColor = Color.WHITE;

    private final Paint mMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) {
            mRenderer = renderer;
        }
    }

    @Override
    protected void notifyDataSetChanged() {
        calcAngles();
    }

    /** Each slice's share of 360 degrees, and the running total up to the end of each slice. */
    private void calcAngles() {
        int count = mData == null ? 0 : mData.getEntryCount();
        mDrawAngles = new float[count];
        mAbsoluteAngles = new float[count];
        if (count == 0) {
            return;
        }
        float total = mData.getYValueSum();
        int pos = 0;
        for (IPieDataSet set : mData.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++, pos++) {
                float value = Math.abs(set.getEntryForIndex(j).getY());
                mDrawAngles[pos] = total > 0f ? value / total * 360f : 0f;
                mAbsoluteAngles[pos] = (pos == 0 ? 0f : mAbsoluteAngles[pos - 1]) + mDrawAngles[pos];
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        calcCircleBox();
        mRenderer.drawData(canvas);
        mRenderer.drawExtras(canvas);
        mRenderer.drawValues(canvas);
    }

    /**
     * The circle fits the content rectangle less the selection shift. When values are written
     * outside, it also leaves room for the value lines and the widest value text on each side.
     */
    private void calcCircleBox() {
        RectF content = mViewPortHandler.getContentRect();
        float shift = dp(SELECTION_SHIFT_DP);
        float radius = Math.min(content.width(), content.height()) / 2f - shift;
        float total = mData.getYValueSum();
        for (IPieDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled() || set.getYValuePosition() != PieDataSet.ValuePosition.OUTSIDE_SLICE) {
                continue;
            }
            mMeasurePaint.setTextSize(dp(set.getValueTextSize()));
            float textWidth = 0f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                float value = Math.abs(set.getEntryForIndex(j).getY());
                float shown = mUsePercentValues && total > 0f ? value / total * 100f : set.getEntryForIndex(j).getY();
                textWidth = Math.max(textWidth, mMeasurePaint.measureText(set.getValueFormatter().getFormattedValue(shown)));
            }
            Paint.FontMetrics fm = mMeasurePaint.getFontMetrics();
            float hole = mDrawHole ? mHoleRadiusPercent / 100f : 0f;
            float start = (1f - hole) * set.getValueLinePart1OffsetPercentage() / 100f + hole;
            float reach = Math.max(1f, start + set.getValueLinePart1Length() / 2f);
            float across = reach + set.getValueLinePart2Length() / 2f;
            radius = Math.min(radius, Math.min(
                    (content.width() / 2f - textWidth - dp(2f)) / across,
                    (content.height() / 2f - (fm.descent - fm.ascent) / 2f) / reach));
        }
        radius = Math.max(radius, dp(10f));
        mCircleBox.set(content.centerX() - radius, content.centerY() - radius,
                content.centerX() + radius, content.centerY() + radius);
    }

    public MPPointF getCenterCircleBox() {
        return new MPPointF(mCircleBox.centerX(), mCircleBox.centerY());
    }

    public float getRadius() {
        return mCircleBox.width() / 2f;
    }

    public float[] getDrawAngles() {
        return mDrawAngles;
    }

    public float[] getAbsoluteAngles() {
        return mAbsoluteAngles;
    }

    /** In degrees, clockwise from 3 o'clock: where the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
        invalidate();
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** Kept: this stand-in does not turn the pie by dragging. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Kept for a drag that this stand-in does not animate. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    /** Values are shown as percentages of the total. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public int getHoleColor() {
        return mHoleColor;
    }

    /** In percent of the radius. */
    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    public boolean isDrawSlicesUnderHoleEnabled() {
        return mDrawSlicesUnderHole;
    }

    /** Kept: slices are drawn with straight ends here. */
    public void setDrawRoundedSlices(boolean enabled) {
        mDrawRoundedSlices = enabled;
    }

    public boolean isDrawRoundedSlicesEnabled() {
        return mDrawRoundedSlices;
    }

    /** Kept: the app sets no center text. */
    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public boolean isDrawEntryLabelsEnabled() {
        return mDrawEntryLabels;
    }

    public int getEntryLabelColor() {
        return mEntryLabelColor;
    }

    /** The slice under the point: within the radius, outside the hole. Its x is the entry's index. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mDrawAngles.length == 0) {
            return null;
        }
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > getRadius() || (mDrawHole && distance < getRadius() * mHoleRadiusPercent / 100f)) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        int pos = 0;
        List<IPieDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IPieDataSet set = sets.get(s);
            for (int j = 0; j < set.getEntryCount(); j++, pos++) {
                if (angle < mAbsoluteAngles[pos] && mDrawAngles[pos] > 0f) {
                    return new Highlight(j, set.getEntryForIndex(j).getY(), s);
                }
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        IPieDataSet set = mData == null ? null : mData.getDataSetByIndex(h.getDataSetIndex());
        int index = (int) h.getX();
        return set == null || index < 0 || index >= set.getEntryCount() ? null : set.getEntryForIndex(index);
    }

    /** The middle of the slice's outer edge. */
    @Override
    protected float[] getMarkerPosition(Highlight h) {
        int pos = (int) h.getX();
        for (int s = 0; s < h.getDataSetIndex(); s++) {
            pos += mData.getDataSetByIndex(s).getEntryCount();
        }
        float angle = pos < mDrawAngles.length ? mAbsoluteAngles[pos] - mDrawAngles[pos] / 2f : 0f;
        double rad = Math.toRadians(mRotationAngle + angle * mAnimator.getPhaseY());
        return new float[]{
                mCircleBox.centerX() + getRadius() * (float) Math.cos(rad),
                mCircleBox.centerY() + getRadius() * (float) Math.sin(rad)};
    }

    /** One item per slice, with the slice's label and color. */
    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (IPieDataSet set : mData.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                PieEntry entry = set.getEntryForIndex(j);
                labels.add(entry.getLabel());
                colors.add(set.getColor(j));
            }
        }
    }
}
