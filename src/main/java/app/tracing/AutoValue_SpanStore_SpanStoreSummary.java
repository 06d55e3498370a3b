package app.tracing;

import java.util.Map;

/**
 * The value class behind {@link SpanStore.SpanStoreSummary#create}, written by hand: no AutoValue
 * processor runs in this build. It holds the two maps it is given.
 */
final class AutoValue_SpanStore_SpanStoreSummary extends SpanStore.SpanStoreSummary {

  private final Map latencyCounts;
  private final Map errorCounts;

  AutoValue_SpanStore_SpanStoreSummary(Map latencyCounts, Map errorCounts) {
    this.latencyCounts = latencyCounts;
    this.errorCounts = errorCounts;
  }

  @Override
  public Map getLatencyCounts() {
    return latencyCounts;
  }

  @Override
  public Map getErrorCounts() {
    return errorCounts;
  }
}
