// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
// The palettes are this stand-in's own colors.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** A value-line color meaning "draw no line". */
    public static final int COLOR_NONE = 0x00112233;

    public static final int[] JOYFUL_COLORS = {
            Color.rgb(228, 82, 140), Color.rgb(250, 150, 20), Color.rgb(248, 226, 104),
            Color.rgb(98, 172, 128), Color.rgb(58, 188, 210)
    };

    public static final int[] PASTEL_COLORS = {
            Color.rgb(150, 196, 232), Color.rgb(240, 182, 196), Color.rgb(196, 228, 172),
            Color.rgb(248, 216, 152), Color.rgb(204, 186, 230)
    };

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(196, 40, 52), Color.rgb(246, 186, 0), Color.rgb(104, 168, 58),
            Color.rgb(40, 108, 190), Color.rgb(150, 62, 160)
    };

    /** Opaque color from "#rrggbb". Example: "#f44336" gives 0xfff44336. */
    public static int rgb(String hex) {
        int color = (int) Long.parseLong(hex.replace("#", ""), 16);
        return color | 0xff000000;
    }
}
