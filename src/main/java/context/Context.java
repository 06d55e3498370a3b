package context;

/**
 * The context that a {@link Storage} keeps: {@link #ROOT} and the storage contract that
 * ThreadLocalContextStorage implements. io.grpc.Context does not fit here: its Storage has
 * current() and a void attach() where this package's code overrides getCurrent() and a
 * Context-returning attach().
 */
public class Context {

  /** The context in effect when none is attached. */
  public static final Context ROOT = new Context();

  /** Keeps the current context. */
  public abstract static class Storage {

    /** Returns the current context, never null. */
    public abstract Context getCurrent();

    /** Makes toAttach current and returns the context it replaces. */
    public abstract Context attach(Context toAttach);

    /** Ends toDetach and makes toRestore current again. */
    public abstract void detach(Context toDetach, Context toRestore);
  }
}
