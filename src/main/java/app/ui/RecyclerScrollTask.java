package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted per-position tasks for {@link GroupHolder}, selected by {@code kind}.
 */
public final class RecyclerScrollTask implements Runnable {
    /**
     * Values for kind. Any value above FOCUS_AFTER_SCROLL acts like it.
     */
    public static final int SELECT = 0;
    public static final int ANIMATE_REMOVE = 1;
    public static final int ANIMATE_INSERT = 2;
    public static final int SCROLL = 3;
    public static final int FOCUS = 4;
    public static final int FOCUS_AFTER_SCROLL = 5;

    public final int kind;
    public final GroupHolder adapter;
    /**
     * Adapter position the task acts on. It is not checked against the item count here.
     */
    public final int position;

    public RecyclerScrollTask(GroupHolder adapter, int position, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        switch (kind) {
            case SELECT: {
                // Marks only the item at position as selected and refreshes the items that changed.
                GroupHolder adapter1 = this.adapter;
                int count = adapter1.selection.count();
                for (int i = 0; i < count; i++) {
                    // Every index except position gets false. With count 5 and position 2, only
                    // indexes for which select returns true are refreshed. A position outside 0 to
                    // count-1 passes false everywhere.
                    if (adapter1.selection.select(i, i == this.position)) {
                        adapter1.notifyItemChanged(i);
                    }
                }
                break;
            }
            // Only notifies. The backing list must already have lost the item at position.
            case ANIMATE_REMOVE: { int position = this.position; GroupHolder adapter2 = this.adapter; adapter2.notifyItemRemoved(position); break; }
            // Only notifies. The item must already be in the backing list at position.
            case ANIMATE_INSERT: { int position = this.position; GroupHolder adapter2 = this.adapter; adapter2.notifyItemInserted(position); break; }
            case SCROLL: {
                int position = this.position;
                GroupHolder adapter2 = this.adapter;
                RecyclerView recyclerView5 = adapter2.recyclerView;
                RecyclerView.LayoutManager layoutManager6 = recyclerView5.getLayoutManager();
                // With any other layout manager no scroll happens, but the focus task is still
                // posted.
                LinearLayoutManager linearLayoutManager3 = layoutManager6 instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager6 : null;
                if (linearLayoutManager3 != null) {
                    linearLayoutManager3.scrollToPosition(position);
                }
                // Focus the item once the scroll has been laid out.
                recyclerView5.postDelayed(new RecyclerScrollTask(adapter2, position, FOCUS_AFTER_SCROLL), 0L);
                break;
            }
            // Does the same as FOCUS_AFTER_SCROLL: selects and focuses the item when it has a
            // holder, and otherwise does nothing.
            case FOCUS: {
                int position = this.position;
                GroupHolder adapter3 = this.adapter;
                RecyclerView.ViewHolder holder3 = adapter3.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder3 != null) {
                    View view3 = holder3.itemView;
                    if (view3 != null) {
                        view3.setSelected(true);
                    }
                }
                if (holder3 != null) {
                    View view4 = holder3.itemView;
                    if (view4 != null) {
                        view4.requestFocus();
                    }
                }
                break;
            }
            case FOCUS_AFTER_SCROLL:
            default: {
                int position = this.position;
                GroupHolder adapter3 = this.adapter;
                RecyclerView.ViewHolder holder3 = adapter3.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder3 != null) {
                    View view3 = holder3.itemView;
                    if (view3 != null) {
                        view3.setSelected(true);
                    }
                }
                if (holder3 != null) {
                    View view4 = holder3.itemView;
                    if (view4 != null) {
                        view4.requestFocus();
                    }
                }
                break;
            }
        }
    }
}
