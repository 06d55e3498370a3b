package context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link Context.Storage} that stores a {@link Context} in thread local storage.
 */
 final class ThreadLocalContextStorage extends Context.Storage {
    private static final Logger logger = Logger.getLogger(ThreadLocalContextStorage.class.getName());

 static final ThreadLocal<Context> current = new ThreadLocal<>();

 @Override
 public Context getCurrent() {
   Context value = current.get();
   // An empty slot reads as ROOT, so callers never receive null.
   return value == null ? Context.ROOT : value;
 }

 @Override
 public void detach(Context toDetach, Context toRestore) {
   // A mismatch is only logged; the restore below still happens.
   if (getCurrent() != toDetach) {
     logger.log(
         Level.SEVERE,
         "Context was not attached when detaching",
         new Throwable().fillInStackTrace());
   }
   // The root context is stored as an empty slot
   current.set(toRestore == Context.ROOT ? null : toRestore);
 }

 @Override
 public Context attach(Context toAttach) {
   // The prior context is returned so the caller can hand it to detach later.
   Context previous = getCurrent();
   current.set(toAttach);
   return previous;
    }
 }
