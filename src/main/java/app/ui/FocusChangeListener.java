/*
 * Watches every focus move in the view tree and tells the ListFragment whether focus is now inside
 * target. It calls onFocusEntered if so and onFocusLeft otherwise, including when focus is
 * cleared.
 */
package app.ui;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

public final class FocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final ListFragment fragment;

    public final View target;

    public FocusChangeListener(ListFragment fragment, View target) {
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public void onGlobalFocusChanged(final View before, View now) {
        // No callbacks run while the fragment is detached or hidden.
        if (!fragment.isAdded() || fragment.isHidden()) return;
        // Focus counts as inside when the newly focused view has the target as an ancestor.
        boolean hasFocus = false;
        if (now != null) {
            ViewParent p = now.getParent();
            // Climbs the parents until it reaches a non-View, such as the view root, or null; the
            // focused view being target itself does not count.
            while (p instanceof View) {
                if (p == target) {
                    hasFocus = true;
                    break;
                } else {
                    p = p.getParent();
                }
            }
        }
        if (hasFocus) {
            fragment.onFocusEntered();
        } else {
            fragment.onFocusLeft();
        }
    }
}
