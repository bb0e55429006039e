package app.ui

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Runnable posted to the adapter's list. Mode set at construction:
 *   0: scrolls to [position]; if that row is bound, focuses and activates it
 *      and deactivates every other row.
 *   other: selects and focuses the row at [position], or hands the position
 *      to [ListAdapter.focusPosition] when the row is not bound.
 */
class RecyclerFocusRunnable(private val adapter: ListAdapter, private val position: Int, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // scroll then focus the row at [position] once it has been bound
                (adapter.recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
                val viewHolder = adapter.recyclerView.findViewHolderForAdapterPosition(position)
                if (viewHolder != null) {
                    // If the row is still not bound here, nothing happens and no retry is posted.
                    viewHolder.itemView.requestFocus()
                    (viewHolder as ItemViewHolder).setActive(true)
                    // deactivate all other rows
                    for (i in 0 until adapter.recyclerView.getChildCount()) {
                        val child = adapter.recyclerView.getChildAt(i)
                        // The match is by view identity, so only the focused row stays active.
                        if (child != viewHolder.itemView) {
                            (adapter.recyclerView.getChildViewHolder(child) as? ItemViewHolder)?.setActive(false)
                        }
                    }
                }
            }
            else -> {
                // select and focus the row, or fall back when it is not bound
                val viewHolder = adapter.recyclerView.findViewHolderForAdapterPosition(position)
                viewHolder?.itemView?.isSelected = true
                viewHolder?.itemView?.requestFocus()
                // With no holder, selection and focus are skipped and the position is passed to
                // focusPosition.
                if (viewHolder == null) adapter.focusPosition(position)
            }
        }
    }
}
