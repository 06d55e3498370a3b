// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Holds the animation phases (0..1) that the renderers multiply into what they draw. Phase X stays 1:
 * the app animates only along Y.
 */
public class ChartAnimator {

    private final ValueAnimator.AnimatorUpdateListener mListener;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    /** Runs phase Y from 0 to 1 in durationMillis along easing (linearly when easing is null). */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing != null ? easing : new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            mPhaseY = (float) animation.getAnimatedValue();
            if (mListener != null) {
                mListener.onAnimationUpdate(animation);
            }
        });
        mPhaseY = 0f;
        animator.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
