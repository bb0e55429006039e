package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted tasks for {@link GroupHolder}: refresh all items, or select and focus the first one.
 */
public final class AdapterRefreshTask implements Runnable {
    /**
     * 0 refreshes every item. Any other value selects and focuses row 0, and does nothing when
     * that row has no holder.
     */
    public final int kind;
    public final GroupHolder adapter;

    public AdapterRefreshTask(GroupHolder adapter, int kind) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        switch (kind){ case 0: this.adapter.notifyDataSetChanged();
            break; default: RecyclerView.ViewHolder holder3 = this.adapter.recyclerView.findViewHolderForAdapterPosition(0); if (holder3 != null) {
                View view4 = holder3.itemView; if (view4 != null) {
                    view4.setSelected(true);
                }
            }
            if (holder3 != null) {
                View view5 = holder3.itemView; if (view5 != null) {
                    view5.requestFocus();
                }
            }
            break; }
    }
}
