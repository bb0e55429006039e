package app.ui

import android.view.View
import com.solvono.yourtv.data.EPG

class EpgFocusListener(val holder: ProgramAdapter, val epg: EPG, val position: Int, val callback: ProgramViewHolder, val view: View) : View.OnFocusChangeListener {
    override fun onFocusChange(
        v: View,
        hasFocus: Boolean,
    ) {
        // The listener hears about both focus gain and focus loss.
        holder.selectionListener?.onSelectionTriggered(epg)
        // The row at dayIndex is today's.
        val isToday = position == holder.dayIndex
        if (hasFocus) {
            callback.setFocusColors(isFocused = true, isLive = isToday)
            holder.focusedView = this.view
        } else {
            callback.setFocusColors(isFocused = false, isLive = isToday)
        }
    }
}
