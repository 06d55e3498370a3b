// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** Timing curves for chart animations. */
public class Easing {

    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    /** Speeds up along a parabola through the first half and slows down along one through the second. */
    public static final EasingFunction EaseInOutQuad = input -> {
        float t = input * 2f;
        if (t < 1f) {
            return 0.5f * t * t;
        }
        t -= 1f;
        return -0.5f * (t * (t - 2f) - 1f);
    };
}
