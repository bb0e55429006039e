/*
 * Acts on the WebFragment hosted in the player fragment's child container R.id.web_view: kind 0
 * moves focus into its content, and any other kind reloads it.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.solvono.yourtv.R;

/** Posted tasks acting on the {@link WebFragment} shown in {@code R.id.web_view}. */
public final class WebFragmentTask implements Runnable {
    public final int kind;
    public final PipController pipController;

    public WebFragmentTask(PipController pipController, int kind) {
        this.kind = kind;
        this.pipController = pipController;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // The lookup goes through playerFragment's child manager; a missing fragment, or
                // one of another type, means nothing happens.
                Fragment child = pipController.playerFragment.getChildFragmentManager().findFragmentById(R.id.web_view);
                if (child instanceof WebFragment) {
                    ((WebFragment) child).requestContentFocus();
                }
                break;
            }
            default: {
                Fragment child = pipController.playerFragment.getChildFragmentManager().findFragmentById(R.id.web_view);
                if (child instanceof WebFragment) {
                    WebFragment web = (WebFragment) child;
                    // Reload only while the fragment is attached.
                    if (web.isAdded()) {
                        web.reloadContent();
                    }
                }
                break;
            }
        }
    }
}
