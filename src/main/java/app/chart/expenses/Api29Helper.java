package app.chart.expenses;

/**
 * Called just before the API 29 calls (BlendMode) that ColorFilterFactory makes. Nothing needs
 * loading beforehand on this platform, so these do nothing.
 */
public abstract class Api29Helper {

    public static void prepare() {
    }

    public static void init() {
    }

    public static void ensureLoaded() {
    }
}
