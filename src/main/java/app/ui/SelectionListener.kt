package app.ui

import com.solvono.yourtv.data.EPG

/** Told when a programme row gains or loses focus. */
fun interface SelectionListener {
    fun onSelectionTriggered(epg: EPG)
}
