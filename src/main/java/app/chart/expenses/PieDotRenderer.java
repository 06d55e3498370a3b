package app.chart.expenses;

import B0.k_2;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.PieChart;

import java.util.List;

/**
 * Draws one dot per slice on top of whatever the superclass draws in e().
 */
public final class PieDotRenderer extends I0.f_2 {

    private final float dotRadius;

    public PieDotRenderer(PieChart pieChart, float dotRadius) {
        super(pieChart, pieChart.getAnimator(), pieChart.getViewPortHandler());

        this.dotRadius = dotRadius;
    }

    @Override
    public void e(Canvas c) {
        super.e(c);

        J0.d_2 center = g.getCenterCircleBox();
        float oR = g.getRadius();
        float rotationAngle = g.getRotationAngle();
        float[] drawAngles = g.getDrawAngles();
        float[] absoluteAngles = g.getAbsoluteAngles();
        float phaseX = b.c();
        float phaseY = b.d();
        float holeRadius;

        // Half the ring thickness: oR 200 with a 50% hole gives (200 - 100) / 2 = 50.
        holeRadius = (oR
                - (oR * g.getHoleRadius()) / 100.f) / 2.f;

        float pRadius =  g.getHoleRadius() / 100;

        float sliceSpace = 3.6f;
        float radiusAngle;

        sliceSpace = oR / 10f * sliceSpace;

        if (g.L()) {
            sliceSpace = (oR - (pRadius * oR))
                    / 2.f;
            if (!g.N() && g.M()) {
                // Converts an arc of length holeRadius at radius oR into degrees: 50 at 200 gives
                // about 14.3.
                rotationAngle += (holeRadius * 360) /
                        (float) (Math.PI * 2 * oR);
            }
        }

        float labelRadius;
        labelRadius = oR - sliceSpace;

        k_2 pieData = (k_2) g.getData();
        List<F0.d_2> dataSets = pieData.g();

        c.save();

        int pos = 0;
        // pos runs across all data sets so it stays aligned with the flat drawAngles and
        // absoluteAngles arrays. It advances even when no dot is drawn.
        for (F0.d_2 dataSet : dataSets) {
            float angle;
            float sliceSpaceAngleOuter = r(dataSet);
            for (int j = 0; j < dataSet.T() ; j++) {
                if (pos == 0)
                    angle = 0;
                else
                    angle = absoluteAngles[pos - 1] * phaseX;

                float sliceAngle = drawAngles[pos];
                // Treats the gap as an arc length at labelRadius and turns it into degrees;
                // 0.017453292 is π/180.
                float sliceSpaceMiddleAngle = sliceSpaceAngleOuter / (0.017453292F * labelRadius);
                // Midpoint of the slice after the gap: a 90° slice with a 4° gap gives (90 - 2) /
                // 2 = 44.
                float angleOffset = (sliceAngle - sliceSpaceMiddleAngle / 2.f) / 2.f;
                angle += angleOffset;
                if (dataSet.b0() != 1122867) {
                    radiusAngle = (angle) * phaseY;
                    float sliceXBase1 =
                            (float) Math.cos((rotationAngle + radiusAngle) * 0.01745329238474369);
                    float sliceYBase1 =
                            (float) Math.sin((rotationAngle + radiusAngle) * 0.01745329238474369);
                    float ratioPos1 = dataSet.I() / 100f;
                    // With g.L() the ratio spans from the hole edge to the outer edge: oR 200, a
                    // 50% hole and ratio 0.5 give 150.
                    float penWidthOuter = g.L() ?
                            (oR - oR * pRadius) * ratioPos1 + oR * pRadius :
                            (oR * ratioPos1);
                    float x = penWidthOuter * sliceXBase1 + center.c;
                    float y = penWidthOuter * sliceYBase1 + center.d;

                    // this.c is the paint field, shadowed here by the Canvas parameter. Without
                    // z() it keeps whatever color it last had.
                    if (dataSet.z()) {
                        this.c.setColor(dataSet.d0(j));
                    }
                    c.drawCircle(x, y, dotRadius, this.c);
                }
                ++pos;
            }
        }

        J0.d_2.f(center);
        c.restore();
    }
}
