/*
 * Runs one MainActivity operation per action code and implements a no-argument function type, so
 * an instance can be passed wherever a plain callback is expected. Codes 0 and 1 step through
 * channels. Codes 2 to 4 open the menu, settings or info. Code 5 shows info and updates channels,
 * code 6 ends the app, and code 7 refreshes the menu.
 */
package app.ui

import android.os.Process
import androidx.lifecycle.lifecycleScope
import com.solvono.yourtv.MainActivity
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

/**
 * Maps an action code to a MainActivity operation. Unknown codes launch startupCase1 on the
 * activity's lifecycle scope.
 */
class ActivityAction(private val activity: MainActivity, private val action: Int) : () -> Unit {
    override fun invoke() {
        val b = activity
        when (action) {
            0 -> {
                val setting = b.settingFragment
                val info = b.infoFragment
                val sources = b.sourcesFragment
                // only when none of these fragments is showing
                if ((!sources.isAdded || sources.isHidden) && (!info.isAdded || info.isHidden) && (!setting.isAdded || setting.isHidden)) {
                    // With channelReversal on, code 0 moves to the previous channel instead of the
                    // next. Code 1 does the mirror image.
                    if (AppSettings.channelReversal()) b.prevChannel() else b.nextChannel()
                }
            }
            1 -> {
                val setting = b.settingFragment
                val info = b.infoFragment
                val sources = b.sourcesFragment
                // Uses the same guard as code 0: a fragment that is not added, or is added but
                // hidden, counts as not showing.
                if ((!sources.isAdded || sources.isHidden) && (!info.isAdded || info.isHidden) && (!setting.isAdded || setting.isHidden)) {
                    if (AppSettings.channelReversal()) b.nextChannel() else b.prevChannel()
                }
            }
            2 -> b.showMenu()
            3 -> b.showSetting()
            4 -> b.showInfo()
            5 -> {
                // Focus is reset only when the channel list holds it. Then the info fragment is
                // shown and channels are updated, in that order.
                if (b.menuFragment.listAdapter.focused) b.menuFragment.resetFocus()
                b.showFragment(b.infoFragment)
                b.updateChannels()
            }
            6 -> {
                // finishAffinity closes this activity and those below it in the task. killProcess
                // then ends the process, and exitProcess(0) stops the VM if execution still
                // continues.
                b.finishAffinity()
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
            7 -> {
                // Refresh runs only on a menu fragment that is currently added.
                if (b.menuFragment.isAdded) b.menuFragment.refresh()
            }
            else -> {
                b.lifecycleScope.launch { startupCase1(b) }
            }
        }

    }
}
