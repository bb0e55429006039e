/*
 * Runs one of several UI updates on a MenuFragment, chosen by the integer mode given at
 * construction. The modes focus the group list, resize the group and list columns for compact
 * mode, refresh the group adapter and point the list adapter at the current group, select the
 * first group, refresh the menu, show or hide the source switcher, or show a tip toast for a
 * focused source switcher button. Most modes read fragment.binding with !!, so the runnable must
 * run while the fragment's view binding is set.
 */
package app.ui

import android.view.View
import android.widget.Toast

import com.solvono.yourtv.R

class MenuUpdater(
    private val fragment: MenuFragment, private val mode: Int
) : Runnable {
    /**
     * Each branch returns at once, and an unmatched mode only reads the two adapters.
     */
    override fun run() {
        when(mode) {
            0 -> {
                fragment.binding!!.group.requestFocus()
                return
            }
            1 -> {
                // In compact mode the width is four fifths of the stored width with integer
                // division, so a groupWidth of 300 becomes 240 and 301 also becomes 240.
                fragment.binding!!.group.layoutParams.width = if (AppSettings.isCompact()) {
                    fragment.groupWidth * 4 / 5
                } else {
                    fragment.groupWidth
                }
                val listLayoutParams = fragment.binding!!.list.layoutParams
                listLayoutParams.width = if (AppSettings.isCompact()) {
                    fragment.listWidth * 4 / 5
                } else {
                    fragment.listWidth
                }
                return
            }
            2 -> {
                fragment.groupAdapter.update()
                val ga = fragment.groupAdapter
                ga.update()
                // Posting queues the AdapterSelectTask on the group recycler view's message queue,
                // so it runs later rather than inside this call.
                ga.recyclerView.post(AdapterSelectTask(ga, 1))
                // The view model may not be set yet.
                val vm = try {
                    fragment.viewModel
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                val currentGroup = when {
                    vm != null -> {
                        // When no group is current, index 0 is made current before it is read, and
                        // currentGroup is null when there is no view model.
                        if (vm.groups.current() == null) {
                            fragment.viewModel.groups.setCurrent(0)
                        }
                        fragment.viewModel.groups.current()
                    }
                    else -> null
                }

                if (currentGroup != null) {
                    fragment.listAdapter.setGroup(currentGroup)
                }
                return
            }
            3 -> {
                if (fragment.groupAdapter.getItemCount() > 0) {
                    // This returns null when position 0 has no laid-out holder, and the safe cast
                    // drops any other holder type, so no selection happens in either case.
                    val viewHolder = fragment.binding!!.group.findViewHolderForAdapterPosition(0)
                    val holder = viewHolder as? GroupViewHolder
                    if (holder != null) {
                        fragment.groupAdapter.select(holder, 0)
                    }
                }
                return
            }
            4 -> {
                fragment.refreshMenu()
                return
            }
            5 -> {
                // The switcher shows as soon as one source exists and hides only when the list is
                // empty.
                if (fragment.sources.size >= 1) {
                    fragment.binding!!.sourceSwitcherContainer.setVisibility(View.VISIBLE)
                } else {
                    fragment.binding!!.sourceSwitcherContainer.setVisibility(View.GONE)
                }
                return
            }
            6 -> {
                // The toast shows only if this button still has focus and the fragment is visible
                // when the runnable runs.
                if (fragment.binding!!.sourceSwitcherAdd.isFocused && fragment.isVisible) {
                    Toast.makeText(fragment.getContext(), R.string.tip_add_button, Toast.LENGTH_SHORT).show()
                }
                return
            }
            7 -> {
                if (fragment.binding!!.sourceSwitcherPrev.isFocused && fragment.isVisible) {
                    Toast.makeText(fragment.getContext(), R.string.tip_prev_button, Toast.LENGTH_SHORT).show()
                }
                return
            }
            8 -> {
                if (fragment.binding!!.sourceSwitcherRefresh.isFocused && fragment.isVisible) {
                    Toast.makeText(fragment.getContext(), R.string.tip_refresh_button, Toast.LENGTH_SHORT).show()
                }
                return
            }
            9 -> {
                if (fragment.binding!!.sourceSwitcherDelete.isFocused && fragment.isVisible) {
                    Toast.makeText(fragment.getContext(), R.string.tip_delete_button, Toast.LENGTH_SHORT).show()
                }
                return
            }
            10 -> {
                fragment.refreshMenu()
                return
            }
            else -> {
                // Fails early if the group adapter is not set up yet.
                fragment.groupAdapter
                fragment.listAdapter
                return
            }
        }
    }
}
