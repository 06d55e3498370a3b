/*
 * Receives formatted prices after details load, or an empty list.
 */
package app.core;

import java.util.ArrayList;

public interface SkuListener {
    void onSkusLoaded(ArrayList skus);
}
