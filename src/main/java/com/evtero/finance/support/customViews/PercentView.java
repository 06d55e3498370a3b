/*
 * Draws a pie-style progress disc made of a background circle, a filled wedge for the percentage
 * and an outline. setPercentage stores a fraction and redraws, and setColors sets the wedge,
 * outline and background colors. All the geometry comes from the view's width.
 */
package com.evtero.finance.support.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {

    Paint percentPaint, backgroundPaint, outlinePaint;
    RectF arcBounds;
    float percentage = 0f;

    private void initPaints() {
        percentPaint = new Paint();
        percentPaint.setAntiAlias(true);
        percentPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        arcBounds = new RectF();

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(4f);

        percentPaint.setColor(0xFFFFFF);
        backgroundPaint.setColor(0xFFFFFF);
        outlinePaint.setColor(0xFFFFFF);
    }

    public void setColors(int color1, int color2) {
        percentPaint.setColor(color1);
        backgroundPaint.setColor(color2);
        outlinePaint.setColor(color1);
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For a width of 480, left is 10, padding is 40 and arcPadding is 400, so the disc spans
        // 40 to 440 on both axes.
        int left = getWidth()/48;
        int padding = left*4;

        int arcPadding = getWidth()-(left*8);
        arcBounds.set(padding, padding, padding+arcPadding, padding+arcPadding);

        canvas.drawArc(arcBounds, -90, 360,true, backgroundPaint);
        // The sweep is the fraction times 360 degrees, running clockwise from -90 at the top, so
        // 0.25 draws a quarter.
        if (percentage != 0f) {
            canvas.drawArc(arcBounds, -90, percentage*360, true, percentPaint);
        }

        int centerPoint = getWidth()/2;
        int strokeWidth = 2;
        // With a width of 480 the radius is 240 - 40 - 2 = 198, which puts the outline just inside
        // the disc.
        canvas.drawCircle(centerPoint, getWidth()/2, centerPoint-padding-strokeWidth, outlinePaint);
    }

    public void setPercentage(float percentage) {
        // Takes a value out of 100, so 25 is stored as 0.25.
        this.percentage = percentage / 100f;
        invalidate();
    }
}
