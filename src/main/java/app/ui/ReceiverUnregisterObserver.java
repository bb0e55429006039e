/*
 * Ties unregistering receiver to the activity's ON_DESTROY, once this observer is added to the
 * activity's lifecycle.
 */
package app.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/** Unregisters the receiver when the activity is destroyed. */
public final class ReceiverUnregisterObserver implements LifecycleObserver {
    public final FragmentActivity activity;

    public final AppEventReceiver receiver;

    public ReceiverUnregisterObserver(FragmentActivity activity, AppEventReceiver receiver) {
        this.activity = activity;
        this.receiver = receiver;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if receiver was never registered or was
     * already removed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        activity.unregisterReceiver(receiver);
    }
}
