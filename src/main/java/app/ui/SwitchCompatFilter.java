package app.ui;

import androidx.appcompat.widget.SwitchCompat;

import functions.DownloadTarget;

/** Predicate: whether the value is a {@link SwitchCompat}. */
public final class SwitchCompatFilter implements DownloadTarget {
    public static final SwitchCompatFilter INSTANCE = new SwitchCompatFilter();

    @Override
    public Object invoke(Object obj) {
        // Returns a Boolean. A null value gives false.
        return obj instanceof SwitchCompat;
    }
}
