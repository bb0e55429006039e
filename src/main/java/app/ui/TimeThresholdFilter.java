package app.ui;

import kotlin.jvm.functions.Function1;

/** Predicate: whether the given value lies more than 10000 below {@link #threshold}. */
public final class TimeThresholdFilter implements Function1<Object, Object> {
    public final long threshold;

    public TimeThresholdFilter(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public Object invoke(Object obj) {
        // With threshold 50000, 39999 passes and 40000 does not. A null value throws on unboxing.
        return (Long) obj < threshold - 10000L;
    }
}
