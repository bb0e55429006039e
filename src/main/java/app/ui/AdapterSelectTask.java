/*
 * Does the same as AdapterRefreshTask, but for GroupAdapter and with the kinds swapped: kind 0
 * selects and focuses the first row, and any other kind rebinds every item.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted tasks for {@link GroupAdapter}: select and focus the first item, or refresh all items.
 */
public final class AdapterSelectTask implements Runnable {
    public final int kind;
    public final GroupAdapter adapter;

    public AdapterSelectTask(GroupAdapter adapter, int kind) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        // Nothing happens if position 0 has no laid-out holder; the selected state is set before
        // focus is requested.
        switch (kind){ case 0: RecyclerView.ViewHolder holder = this.adapter.recyclerView.findViewHolderForAdapterPosition(0)
; if (holder != null) {
                View itemView = holder.itemView; if (itemView != null) {
                    itemView.setSelected(true);
                }
            }
            if (holder != null) {
                View itemView = holder.itemView; if (itemView != null) {
                    itemView.requestFocus();
                }
            }
            break; default: this.adapter.notifyDataSetChanged();
            break; }
    }
}
