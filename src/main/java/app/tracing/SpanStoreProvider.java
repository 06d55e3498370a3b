package app.tracing;

public abstract class SpanStoreProvider {

  /**
   * Returns the default span store factory.
   */
  public static SpanStoreProvider create() {
    return new SpanStoreProviderImpl();
  }

  private static final class SpanStoreProviderImpl extends SpanStoreProvider {

    /**
     * Built once per provider, so every getSpanStore call on the same provider returns this one
     * store.
     */
    private final SpanStore spanStore = SpanStore.create();

    @Override
    public SpanStore getSpanStore() {
      return spanStore;
    }
  }

  /**
   * Gets the {@link SpanStore} object. Every call to the method returns the same
   * {@link SpanStore}.
   */
  public abstract SpanStore getSpanStore();
}
