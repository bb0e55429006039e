package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Click listeners selected by {@code kind}, each acting on the captured {@link #target}.
 */
public final class ClickActionListener implements View.OnClickListener {
    /**
     * 0: ErrorFragment. 1: HelpFragment. 2: PopupWindow. Any other value: a Fragment to hide. The target
     * must match its kind, or the cast throws.
     */
    public final int kind;
    public final Object target;

    public ClickActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((ErrorFragment) target).dismissError();
                break;
            case 1:
                ((HelpFragment) target).dismiss();
                break;
            case 2: {
                PopupWindow window = (PopupWindow) target;
                window.dismiss();
                break;
            }
            default: {
                // Hides the fragment in a new transaction.
                Fragment fragment = (Fragment) target;
                // requireActivity throws if the fragment is no longer attached to an activity.
                FragmentManager fragmentManager = fragment.requireActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
                break;
            }
        }
    }
}
