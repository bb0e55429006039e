package app.ui;

import androidx.appcompat.widget.SwitchCompat;

import kotlin.jvm.functions.Function1;

/** Predicate: whether the value is a {@link SwitchCompat}. */
public final class SwitchCompatFilter implements Function1<Object, Object> {
    public static final SwitchCompatFilter INSTANCE = new SwitchCompatFilter();

    @Override
    public Object invoke(Object obj) {
        // Returns a Boolean. A null value gives false.
        return obj instanceof SwitchCompat;
    }
}
