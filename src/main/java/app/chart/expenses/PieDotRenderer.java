/*
 * Overrides the pie renderer's drawExtras to place a filled circle on each slice, where a value
 * line would begin. For each entry it takes the slice's middle angle from the chart's cumulative
 * and per-slice angle arrays, scaled by the animation phases. It then places the dot at a radius
 * set by the data set's value-line part-1 offset percentage. Data sets whose value line color is
 * COLOR_NONE get no dots. The canvas state is saved before drawing and restored afterwards.
 */
package app.chart.expenses;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.PieChart;

import java.util.List;

/**
 * Draws one dot per slice on top of whatever the superclass draws in drawExtras().
 */
public final class PieDotRenderer extends PieChartRenderer {

    /**
     * Dot radius in pixels, fixed at construction.
     */
    private final float dotRadius;

    public PieDotRenderer(PieChart pieChart, float dotRadius) {
        super(pieChart, pieChart.getAnimator(), pieChart.getViewPortHandler());

        this.dotRadius = dotRadius;
    }

    @Override
    public void drawExtras(Canvas c) {
        super.drawExtras(c);

        MPPointF center = mChart.getCenterCircleBox();
        float oR = mChart.getRadius();
        float rotationAngle = mChart.getRotationAngle();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float holeRadius;

        // Half the ring thickness: oR 200 with a 50% hole gives (200 - 100) / 2 = 50.
        holeRadius = (oR
                - (oR * mChart.getHoleRadius()) / 100.f) / 2.f;

        float pRadius =  mChart.getHoleRadius() / 100;

        float sliceSpace = 3.6f;
        float radiusAngle;

        // Without a hole this is 3.6 / 10 of the radius, so oR 200 gives 72; with a hole it is
        // replaced by half the ring thickness.
        sliceSpace = oR / 10f * sliceSpace;

        if (mChart.isDrawHoleEnabled()) {
            sliceSpace = (oR - (pRadius * oR))
                    / 2.f;
            // Rounded slice ends shift the start by the angle subtending holeRadius on the outer
            // circle: 50 * 360 / (2π * 200) is about 14.3 degrees.
            if (!mChart.isDrawSlicesUnderHoleEnabled() && mChart.isDrawRoundedSlicesEnabled()) {
                rotationAngle += (holeRadius * 360) /
                        (float) (Math.PI * 2 * oR);
            }
        }

        float labelRadius;
        labelRadius = oR - sliceSpace;

        PieData pieData = (PieData) mChart.getData();
        List<IPieDataSet> dataSets = pieData.getDataSets();

        c.save();

        // pos counts entries across all data sets, so it indexes the chart-wide drawAngles and
        // absoluteAngles arrays.
        int pos = 0;
        for (IPieDataSet dataSet : dataSets) {
            float angle;
            float sliceSpaceAngleOuter = getSliceSpace(dataSet);
            for (int j = 0; j < dataSet.getEntryCount() ; j++) {
                if (pos == 0)
                    angle = 0;
                else
                    angle = absoluteAngles[pos - 1] * phaseX;

                float sliceAngle = drawAngles[pos];
                // Converts the slice gap from pixels to degrees at labelRadius; the constant is
                // π/180.
                float sliceSpaceMiddleAngle = sliceSpaceAngleOuter / (0.017453292F * labelRadius);
                // Half the slice minus a quarter of the gap angle: a 90-degree slice with no gap
                // puts the dot at 45 degrees, its middle.
                float angleOffset = (sliceAngle - sliceSpaceMiddleAngle / 2.f) / 2.f;
                angle += angleOffset;
                if (dataSet.getValueLineColor() != ColorTemplate.COLOR_NONE) {
                    radiusAngle = (angle) * phaseY;
                    float sliceXBase1 =
                            (float) Math.cos((rotationAngle + radiusAngle) * 0.01745329238474369);
                    float sliceYBase1 =
                            (float) Math.sin((rotationAngle + radiusAngle) * 0.01745329238474369);
                    float ratioPos1 = dataSet.getValueLinePart1OffsetPercentage() / 100f;
                    // With a hole the ratio spans from the hole edge to the outer edge: oR 200, a
                    // 50% hole and ratio 0.5 give 150.
                    float penWidthOuter = mChart.isDrawHoleEnabled() ?
                            (oR - oR * pRadius) * ratioPos1 + oR * pRadius :
                            (oR * ratioPos1);
                    float x = penWidthOuter * sliceXBase1 + center.x;
                    float y = penWidthOuter * sliceYBase1 + center.y;

                    // this.mRenderPaint is the paint field. Without
                    // isUsingSliceColorAsValueLineColor() it keeps whatever color it last had.
                    if (dataSet.isUsingSliceColorAsValueLineColor()) {
                        this.mRenderPaint.setColor(dataSet.getColor(j));
                    }
                    c.drawCircle(x, y, dotRadius, this.mRenderPaint);
                }
                ++pos;
            }
        }

        // center came from the point pool and must not be used after this.
        MPPointF.recycleInstance(center);
        c.restore();
    }
}
