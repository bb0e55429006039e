/*
 * Handles a click on the group row at pos. It returns early when there is no menu fragment or it
 * has no host. Otherwise it selects the group, moves focus from the channel list to the group
 * list, and updates channels.
 */
package app.ui

import android.view.View
import com.solvono.yourtv.MainActivity

class GroupClickListener(
    private val adapter: GroupAdapter,
    private val pos: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val n = adapter.menuFragment ?: return
        if (n.host == null) return
        n.selectGroup(pos)
        n.groupAdapter.setFocused(true)
        n.listAdapter.setFocused(false)
        // move focus to the group list
        n.binding!!.group.requestFocus()
        // notify adapter selection change
        n.groupAdapter.select(pos)
        (n.activity as? MainActivity)?.updateChannels()
    }
}
