// Stand-in for the Google Mobile Ads SDK (its API is not served here): only the members this app calls,
// written from its callers. No ad is ever loaded or shown; every load reports "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/** A banner size in dp. */
public final class AdSize {

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A full-width banner for the current orientation: 15% of the screen height,
     * kept between 50 and 90 dp. Example: a 780 dp high screen gives 90 dp, a 360 dp one 54 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        int height = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(width, height);
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
