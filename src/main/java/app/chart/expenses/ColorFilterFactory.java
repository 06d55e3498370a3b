/*
 * Wraps a color and a BlendMode into a new BlendModeColorFilter through one static call.
 */
package app.chart.expenses;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class ColorFilterFactory {

    public static BlendModeColorFilter createColorFilter(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }
}
