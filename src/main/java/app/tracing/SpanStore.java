package app.tracing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.opencensus.internal.Utils;

public abstract class SpanStore {

  protected SpanStore() {
  }

  static SpanStore create() {
    return new SpanStoreImpl();
  }

  /**
   * Adds span names to the stored set of span names.
   *
   * @param spanNames  a collection of span names to be added
   */
 public abstract void addSpanNames(Collection<String> spanNames);

  /**
   * The {@code SpanStoreSummary} class provides the summary for the collected data from the
   * sampled spans.
   *
   */
  public abstract static class SpanStoreSummary {

    /**
     * Package-private, so only classes in this package can subclass the summary.
     */
    SpanStoreSummary() {
    }

    /**
     * Creates a span store summary from the provided latency and error maps.
     *
     * @param latencyCounts  the numbers of latency sampled spans
     * @param errorCounts  the numbers of error sampled spans
     * @return the constructed span store summary
     */
    public static SpanStoreSummary create(
        Map latencyCounts,
        Map errorCounts) {
      // Each map is copied into a new HashMap and wrapped read-only, so later changes to the
      // caller's maps never show in the summary.
      return new AutoValue_SpanStore_SpanStoreSummary(
          Collections.unmodifiableMap(
              new HashMap<>(
                  Utils.checkNotNull(
                      latencyCounts,
                      "numbersOfLatencySampledSpans"))),
          Collections.unmodifiableMap(
              new HashMap<>(
                  Utils.checkNotNull(errorCounts, "numbersOfErrorSampledSpans"))));
    }

    /**
     * Returns the numbers of latency sampled spans.
     *
     * @return the numbers of latency sampled spans
     */
    public abstract Map getLatencyCounts();

    /**
     * Returns the numbers of error sampled spans.
     *
     * @return the numbers of error sampled spans
     */
    public abstract Map getErrorCounts();
  }

  private static final class SpanStoreImpl extends SpanStore {

    /**
     * Shared summary with both maps empty, built once for the class.
     */
    private static final SpanStoreSummary EMPTY_SUMMARY =
        SpanStoreSummary.create(
            Collections.emptyMap(),
            Collections.emptyMap());
    // Adding span names is synchronized on this set.
    private final Set<String> spanNames = new HashSet<String>();

    @Override
    public void addSpanNames(Collection<String> spanNames) {
      Utils.checkNotNull(spanNames, "spanNames");
      // Locks the set itself, so concurrent callers add their names one batch at a time; HashSet
      // drops duplicate names.
      synchronized (this.spanNames) {
        this.spanNames.addAll(spanNames);
      }
    }
  }
}
