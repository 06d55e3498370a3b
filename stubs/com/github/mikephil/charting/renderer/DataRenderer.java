// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a chart's data in three passes, in this order: the data, the extras over it, the values. */
public abstract class DataRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected ChartAnimator mAnimator;
    /** The paint for the data's shapes. */
    protected Paint mRenderPaint;
    protected Paint mValuePaint;

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public abstract void drawData(Canvas c);

    public abstract void drawExtras(Canvas c);

    public abstract void drawValues(Canvas c);
}
