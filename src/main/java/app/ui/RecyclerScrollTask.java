/*
 * Carries one per-position step for PlaylistSourceAdapter's list: selection, change animations,
 * scrolling or focusing. SCROLL chains into FOCUS_AFTER_SCROLL by posting a second task for the
 * same position, so focus is tried only after the scroll has been laid out.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted per-position tasks for {@link PlaylistSourceAdapter}, selected by {@code kind}.
 */
public final class RecyclerScrollTask implements Runnable {
    /**
     * Kind values; an unknown kind runs the FOCUS_AFTER_SCROLL steps.
     */
    public static final int SELECT = 0;
    public static final int ANIMATE_REMOVE = 1;
    public static final int ANIMATE_INSERT = 2;
    public static final int SCROLL = 3;
    public static final int FOCUS = 4;
    public static final int FOCUS_AFTER_SCROLL = 5;

    public final int kind;
    public final PlaylistSourceAdapter adapter;
    public final int position;

    public RecyclerScrollTask(PlaylistSourceAdapter adapter, int position, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        switch (kind) {
            case SELECT: {
                // Marks only the item at position as selected and refreshes the items that changed.
                int count = adapter.selection.count();
                // With count 4 and position 2, select gets false, false, true, false; a position
                // outside 0 to 3 clears every item.
                for (int i = 0; i < count; i++) {
                    if (adapter.selection.select(i, i == position)) {
                        adapter.notifyItemChanged(i);
                    }
                }
                break;
            }
            // These notify calls only animate; the adapter's backing list must already be changed
            // before this runs.
            case ANIMATE_REMOVE: { adapter.notifyItemRemoved(position); break; }
            case ANIMATE_INSERT: { adapter.notifyItemInserted(position); break; }
            case SCROLL: {
                RecyclerView recyclerView = adapter.recyclerView;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Other layout managers skip the scroll, yet the focus task is still posted.
                LinearLayoutManager linearLayoutManager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPosition(position);
                }
                // Focus the item once the scroll has been laid out.
                recyclerView.postDelayed(new RecyclerScrollTask(adapter, position, FOCUS_AFTER_SCROLL), 0L);
                break;
            }
            case FOCUS: {
                // FOCUS and FOCUS_AFTER_SCROLL run the same steps; a missing holder for position
                // leaves selection and focus as they were.
                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        // The selected state is set before focus is requested.
                        itemView.setSelected(true);
                    }
                }
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                break;
            }
            // Also the fallback for any unlisted kind.
            case FOCUS_AFTER_SCROLL:
            default: {
                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.setSelected(true);
                    }
                }
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                break;
            }
        }
    }
}
