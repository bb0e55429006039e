package app.ui

import androidx.recyclerview.widget.LinearLayoutManager
import com.solvono.yourtv.MainActivity

/**
 * Runnable posted to the menu list. [mode] picks the step: 0 scrolls and posts
 * step 1, 1 focuses the row, anything else checks bounds, scrolls and posts step 0.
 */
class MenuScrollRunnable(
    private val fragment: MenuFragment,
    private val position: Int,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Layer 0: scroll the list to position, post layer 1
                if (!fragment.isAdded || fragment.isHidden) return
                (fragment.binding!!.list.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
                // Posting queues step 1 to run after this call returns, not inline.
                fragment.binding!!.list.post(MenuScrollRunnable(fragment, position, 1))
            }
            1 -> {
                // Layer 1: focus the viewholder
                if (!fragment.isAdded || fragment.isHidden) return
                val holder = fragment.binding!!.list.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    // The list and the row are made focusable first, because requestFocus does
                    // nothing on a view that cannot take focus.
                    fragment.binding!!.list.apply { isFocusable = true; isFocusableInTouchMode = true }
                    // The item adapter shows focus and the group adapter gives it up.
                    fragment.listAdapter.setFocused(true)
                    fragment.groupAdapter.setFocused(false)
                    holder.itemView.apply { isFocusable = true; isFocusableInTouchMode = true }.requestFocus()
                } else {
                    fragment.resetFocus()
                }
                (fragment.activity as? MainActivity)?.notifyUserActivity()
            }
            else -> {
                // Layer 2: bounds-check against the item adapter, scroll, post layer 0
                if (!fragment.isAdded || fragment.isHidden) return
                val count = fragment.listAdapter.getItemCount()
                // An empty adapter, or a position at or past the end, resets focus instead of
                // scrolling.
                if (count > 0 && position < count) {
                    (fragment.binding!!.list.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
                    fragment.binding!!.list.post(MenuScrollRunnable(fragment, position, 0))
                } else {
                    fragment.resetFocus()
                }
            }
        }
    }
}
