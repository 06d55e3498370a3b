/*
 * Defines how a trace span context is written into any carrier through a caller-supplied Setter
 * that stores key/value pairs. A private no-op implementation is kept in a static field.
 */
package trace.propagation;

import io.opencensus.trace.SpanContext;
import com.google.common.base.Preconditions;

public abstract class ContextPropagator {
    private static final NoopContextPropagator noop = new NoopContextPropagator();

    public static abstract class Setter {
        public abstract void set(Object carrier, String key, String value);
    }

    public abstract void inject(SpanContext spanContext, Object carrier, Setter setter);

    // Only validates its arguments and injects nothing
    private static final class NoopContextPropagator extends ContextPropagator {

        @Override
        public void inject(SpanContext spanContext, Object carrier, Setter setter) {
            // Each null argument throws NullPointerException naming that argument.
            Preconditions.checkNotNull(spanContext, "spanContext");
            Preconditions.checkNotNull(carrier, "carrier");
            Preconditions.checkNotNull(setter, "setter");
        }
    }
}
