package app.ui

import androidx.lifecycle.lifecycleScope
import com.solvono.yourtv.MainActivity
import kotlinx.coroutines.launch

/**
 * Work posted by observeAndScheduleUpdateCheck a while after a fresh start; kind 0 is the update
 * check.
 */
class DelayedStarter(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.lifecycleScope.launch {
                CacheVersionCheckCoroutine(activity, activity.updater().currentVersionCode).run()
            }
        }
    }
}
