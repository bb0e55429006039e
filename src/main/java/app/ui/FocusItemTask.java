/*
 * Moves focus to the list row at position in one of two ways, fixed by kind. Kind 0 focuses the
 * row only if its holder is laid out. Any other kind first checks that the fragment is added and
 * visible, and when the row is missing it focuses the RecyclerView instead.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Posted task that focuses an item of a {@link ListFragment}'s list. */
public final class FocusItemTask implements Runnable {
    public final int kind;
    public final ListFragment fragment;
    public final int position;

    public FocusItemTask(ListFragment fragment, int position, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Null when position is off-screen or out of range; focus then stays where it was.
                RecyclerView.ViewHolder holder = this.fragment.getRecyclerView().findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                break;
            }
            default: {
                // The list of a detached or hidden fragment never takes focus.
                if (!fragment.isAdded() || !fragment.isVisible()) break;
                RecyclerView.ViewHolder holder = fragment.getRecyclerView().findViewHolderForAdapterPosition(this.position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                } else {
                    // Item not laid out: focus the list itself.
                    fragment.getRecyclerView().requestFocus();
                }
                break;
            }
        }
    }
}
