/*
 * Handles D-pad keys for the menu's source switcher row and for the group list, with behaviour
 * picked by the constructor's mode. In the five switcher branches, only key-down of left or right
 * is consumed: focus moves to a fixed view and MainActivity.updateMenu is called. All other events
 * return false, so default focus handling runs. Across those five branches, each of Delete, Prev,
 * Add, Text and Refresh is the right-key target exactly once and the left-key target exactly once.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvono.yourtv.MainActivity

/**
 * Modes 0-3 and any other mode move focus between the source switcher
 * buttons on left/right; mode 4 handles the up key on the group list.
 */
class SourceMenuKeyListener(
    private val fragment: MenuFragment,
    private val mode: Int
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // The view argument is never read, so only mode decides where focus goes.
        when (mode) {
            0 -> {
                // Only key-down is handled. The matching key-up and every other key code fall
                // through to the final return false, and the same holds for modes 1 to 3 and the
                // else branch.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // Each mode below sends right and left to a fixed pair of switcher views.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // KEYCODE_DPAD_RIGHT -> move focus to sourceSwitcherDelete
                            fragment.binding!!.sourceSwitcherDelete.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            // Returning true consumes the event, so the system does not also run
                            // its own focus search.
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // KEYCODE_DPAD_LEFT -> move focus to sourceSwitcherText
                            fragment.binding!!.sourceSwitcherText.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                    }
                }
            }
            // Mode 1 wraps the row: right goes to Prev and left goes to Refresh.
            1 -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // KEYCODE_DPAD_RIGHT -> move focus to sourceSwitcherPrev
                            fragment.binding!!.sourceSwitcherPrev.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // KEYCODE_DPAD_LEFT -> move focus to sourceSwitcherRefresh
                            fragment.binding!!.sourceSwitcherRefresh.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                    }
                }
            }
            // Mode 2 sends right to Add and left to Delete.
            2 -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // KEYCODE_DPAD_RIGHT -> move focus to sourceSwitcherAdd
                            fragment.binding!!.sourceSwitcherAdd.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // KEYCODE_DPAD_LEFT -> move focus to sourceSwitcherDelete
                            fragment.binding!!.sourceSwitcherDelete.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                    }
                }
            }
            // Mode 3 sends right to Text and left to Prev.
            3 -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // KEYCODE_DPAD_RIGHT -> move focus to sourceSwitcherText
                            fragment.binding!!.sourceSwitcherText.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // KEYCODE_DPAD_LEFT -> move focus to sourceSwitcherPrev
                            fragment.binding!!.sourceSwitcherPrev.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                    }
                }
            }
            4 -> {
                // group recyclerView up key - focus moves to sourceSwitcherPrev when at first item
                if (event.action != KeyEvent.ACTION_DOWN || !fragment.isVisible || !fragment.isAdded || keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                    return false
                }
                // Without a LinearLayoutManager the position falls back to -1. An empty list also
                // reports -1, which is RecyclerView.NO_POSITION. In both cases the key is not
                // consumed.
                val firstVisible = (fragment.binding!!.group.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
                val isFirst = firstVisible == 0
                // Only whether position 0 is on screen is checked, not which item holds focus. For
                // example, with item 0 visible and item 3 focused, up still jumps to the switcher.
                if (!isFirst) return false
                // Unlike the switcher branches, this path does not call updateMenu.
                fragment.binding!!.sourceSwitcherPrev.requestFocus()
                return true
            }
            else -> {
                // Every mode outside 0 to 4, such as 5 or -1, lands here.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // KEYCODE_DPAD_RIGHT -> move focus to sourceSwitcherRefresh
                            fragment.binding!!.sourceSwitcherRefresh.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // KEYCODE_DPAD_LEFT -> move focus to sourceSwitcherAdd
                            fragment.binding!!.sourceSwitcherAdd.requestFocus()
                            (fragment.activity as? MainActivity)?.updateMenu()
                            return true
                        }
                    }
                }
            }
        }
        // Reached for key-up events, unhandled key codes and mode 4 never gets here.
        return false
    }
}
