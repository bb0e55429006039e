package app.ui

import com.solvono.yourtv.MainActivity

/**
 * The LiveData callbacks observeAndScheduleUpdateCheck registers on the view model: kind 3
 * (channel list changed) updates the menu's channels, kind 4 (groups changed) updates the menu.
 */
class ObserverLambda(private val activity: MainActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            3 -> activity.updateChannels()
            else -> activity.updateMenu()
        }
    }
}
