package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted tasks for {@link GroupAdapter}: select and focus the first item, or refresh all items.
 */
public final class AdapterSelectTask implements Runnable {
    /**
     * Kinds are the reverse of AdapterRefreshTask. Here 0 selects and focuses row 0, and any other
     * value refreshes all items.
     */
    public final int kind;
    public final GroupAdapter adapter;

    public AdapterSelectTask(GroupAdapter adapter, int kind) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        switch (kind){ case 0: RecyclerView.ViewHolder holder3 = this.adapter.recyclerView.findViewHolderForAdapterPosition(0)
; if (holder3 != null) {
                View view4 = holder3.itemView; if (view4 != null) {
                    view4.setSelected(true);
                }
            }
            if (holder3 != null) {
                View view5 = holder3.itemView; if (view5 != null) {
                    view5.requestFocus();
                }
            }
            break; default: this.adapter.notifyDataSetChanged();
            break; }
    }
}
