/*
 * Handles focus changes on one programme row: on each gain or loss it reports the row's EPG entry
 * to the adapter's selection listener, then recolours the row by focus and live state, and records
 * the view as focused on gain.
 */
package app.ui

import android.view.View
import com.solvono.yourtv.data.EPG

class EpgFocusListener(val adapter: ProgramAdapter, val epg: EPG, val position: Int, val viewHolder: ProgramViewHolder, val view: View) : View.OnFocusChangeListener {
    override fun onFocusChange(
        v: View,
        hasFocus: Boolean,
    ) {
        // This runs on loss of focus too, so the listener also hears about the row being left.
        adapter.selectionListener?.onSelectionTriggered(epg)
        // The row at liveIndex is the programme on air.
        val isLive = position == adapter.liveIndex
        if (hasFocus) {
            viewHolder.setFocusColors(isFocused = true, isLive = isLive)
            adapter.focusedView = this.view
        } else {
            viewHolder.setFocusColors(isFocused = false, isLive = isLive)
        }
    }
}
