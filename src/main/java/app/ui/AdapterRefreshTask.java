/*
 * Runs as one of two actions fixed by kind, usually posted to the adapter's RecyclerView: kind 0
 * rebinds every item, and any other kind marks the first row selected and gives it focus.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted tasks for {@link PlaylistSourceAdapter}: refresh all items, or select and focus the first one.
 */
public final class AdapterRefreshTask implements Runnable {
    public final int kind;
    public final PlaylistSourceAdapter adapter;

    public AdapterRefreshTask(PlaylistSourceAdapter adapter, int kind) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        switch (kind){ case 0: this.adapter.notifyDataSetChanged();
            // Holder is null when position 0 is not laid out, as with an empty list or a row
            // scrolled away; then neither step runs.
            break; default: RecyclerView.ViewHolder holder = this.adapter.recyclerView.findViewHolderForAdapterPosition(0); if (holder != null) {
                View itemView = holder.itemView; if (itemView != null) {
                    itemView.setSelected(true);
                }
            }
            if (holder != null) {
                View itemView = holder.itemView; if (itemView != null) {
                    itemView.requestFocus();
                }
            }
            break; }
    }
}
