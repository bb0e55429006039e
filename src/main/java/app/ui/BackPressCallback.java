package app.ui;

import androidx.activity.OnBackPressedCallback;

/**
 * Back handler of {@link MenuFragment}: hides the menu while it is shown.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MenuFragment fragment;

    public BackPressCallback(MenuFragment fragment) {
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        // Back presses that arrive while the menu is hidden or detached do nothing here.
        if (fragment.isVisible() && fragment.isAdded()) {
            fragment.hideMenu();
        }
    }
}
