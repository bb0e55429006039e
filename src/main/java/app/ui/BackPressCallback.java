package app.ui;

import app.backpress.BackHandler;

/**
 * Back handler of {@link MenuFragment}: hides the menu while it is shown.
 */
public final class BackPressCallback extends BackHandler {
    public final MenuFragment fragment;

    public BackPressCallback(MenuFragment fragment) {
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleBack() {
        MenuFragment menuFragment = this.fragment;
        // Back presses that arrive while the menu is hidden or detached do nothing here.
        if (menuFragment.isVisible() && menuFragment.isAdded()) {
            menuFragment.hideMenu();
        }
    }
}
