/*
 * Handles D-pad keys for one row of a list, where position is that row's index. In the group list,
 * a key-down on the last row wraps to the top. Left moves focus to the group pane and right moves
 * it into the list pane. The program and source lists wrap between their first and last rows in
 * both directions. Each wrap scrolls the LinearLayoutManager first and then posts a task to set
 * focus or selection. The source list also restarts its fragment's timeout on every key-down.
 */
package app.ui

import android.view.KeyEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvono.yourtv.MainActivity

import app.ui.GroupAdapter
import app.ui.AdapterSelectTask
import app.ui.MenuFocusRetry
import app.ui.ProgramAdapter
import app.ui.PlaylistSourceAdapter
import app.ui.AdapterRefreshTask
import app.ui.RecyclerScrollTask

/**
 * kind selects the handler: 0 for GroupAdapter, 1 for ProgramAdapter, anything else for
 * PlaylistSourceAdapter. target is cast to match, so a mismatched kind throws ClassCastException.
 */
class KeyNavigationListener(
    private val position: Int,
    private val target: RecyclerView.Adapter<*>,
    private val kind: Int
) : View.OnKeyListener {

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return when (kind) {
            0 -> {
                val target = this.target as GroupAdapter
                var consume = false

                // A null event or any action other than ACTION_DOWN leaves consume false, so the
                // key passes through.
                event?.let {
                    if (it.action == KeyEvent.ACTION_DOWN) {
                        // Only DPAD_DOWN on the last row wraps. The select task is posted rather
                        // than run, so it executes after onKey returns and the scroll has been
                        // requested.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                            position == (target.itemCount - 1)) {
                            val manager = target.recyclerView.layoutManager
                                    as? LinearLayoutManager
                            manager?.scrollToPosition(0)
                            target.recyclerView.postDelayed(
                                AdapterSelectTask(target, 0), 0
                            )
                        } else {
                            // This return leaves onKey itself, unconsumed, when the adapter has no
                            // menu fragment.
                            val m = target.menuFragment ?: return false
                            val a = m.activity as? MainActivity
                            // The overlay is hidden for every remaining key-down, even for keys
                            // that are then returned as unhandled.
                            a?.hideOverlay()

                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                m.groupAdapter.setFocused(true)
                                m.listAdapter.setFocused(false)
                                m.binding!!.group.requestFocus()
                                // Refreshes the group list at the current group's position once
                                // focus has moved back to it.
                                m.groupAdapter
                                    .update(m.viewModel.groups.groupPosition())
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                // With an empty list nothing moves, but the key is still consumed.
                                if (m.listAdapter.itemCount != 0) {
                                    m.listAdapter.setFocused(true)
                                    m.groupAdapter.setFocused(false)

                                    // Falls back to row 0 when there is no current group or its
                                    // position is out of range. For example, position 7 with 5
                                    // items selects 0, while position 3 selects 3.
                                    val sel = if (
                                            (m.viewModel.groups.current()?.position ?: 0) >= 0
                                            && (m.viewModel.groups.current()?.position ?: 0) < m.listAdapter.itemCount
                                        ) {
                                        m.viewModel.groups.current()?.position ?: 0
                                    } else {
                                        0
                                    }

                                    // Focus is applied 200 ms later through the retry task rather
                                    // than requested now.
                                    m.binding!!.list.postDelayed(
                                        MenuFocusRetry(m, sel, 1), 200L
                                    )
                                }
                            } else {
                                return false
                            }
                        }
                        consume = true
                    }
                }
                consume
            }
            1 -> {
                val target = this.target as ProgramAdapter
                val recyclerView = target.recyclerView
                val programs = target.programs

                // Only the key-up of DPAD_UP is consumed. Every key-down returns false, so the
                // view's default handling still runs after the wrap logic.
                val consume = event?.let {
                    if (it.action == KeyEvent.ACTION_UP) {
                        return@let keyCode == KeyEvent.KEYCODE_DPAD_UP
                    }
                    if (it.action == KeyEvent.ACTION_DOWN) {
                        // Up on the first row jumps to the last. With a single program, both
                        // checks target row 0.
                        if (
                            keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                            position == 0
                        ) {
                            val lastIndex = programs.size - 1
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            layoutManager?.scrollToPosition(lastIndex)
                            recyclerView.postDelayed(
                                ProgramFocusTask(target, lastIndex), 0
                            )
                        }
                        if (
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                            position == programs.size - 1
                        ) {
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            layoutManager?.scrollToPosition(0)
                            recyclerView.postDelayed(
                                ProgramFocusTask(target, 0), 0
                            )
                        }
                    }
                    false
                } ?: false
                consume
            }
            else -> {
                val target = this.target as PlaylistSourceAdapter
                val recyclerView = target.recyclerView
                val sources = target.sources

                event?.let {
                    if (it.action == KeyEvent.ACTION_DOWN) {
                        // Same wrap-around as the program list, measured with sources.size().
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                            position == 0) {
                            val lastIndex = sources.size() - 1
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            layoutManager?.scrollToPosition(lastIndex)
                            recyclerView.postDelayed(
                                RecyclerScrollTask(target, lastIndex, RecyclerScrollTask.FOCUS), 0
                            )
                        }
                        // Down on the last row scrolls to the top but posts AdapterRefreshTask
                        // rather than a focus task.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                            position == sources.size() - 1) {
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            layoutManager?.scrollToPosition(0)
                            recyclerView.postDelayed(
                                AdapterRefreshTask(target, 1), 0
                            )
                        }
                        // Removing the pending callback before reposting keeps one timeout queued
                        // and restarts its countdown from timeoutMs on each key-down.
                        target.fragment?.let { fragment ->
                            fragment.handler.removeCallbacks(fragment.timeoutRunnable)
                            fragment.handler.postDelayed(
                                fragment.timeoutRunnable, fragment.timeoutMs
                            )
                        }
                    }
                }
                // Source-list keys are never consumed.
                false
            }
        }
    }
}
