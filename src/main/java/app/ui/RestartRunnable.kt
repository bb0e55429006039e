/*
 * Packs two unrelated jobs into one Runnable, chosen by which constructor ran and kept in mode.
 * The three untyped fields hold each mode's inputs and are cast back inside run. The no-argument
 * constructor sets only the mode, so a caller must assign state, target and host before the
 * runnable runs. Mode 0 reposts itself on the settings fragment's handler until its counter
 * reaches a minute.
 */
package app.ui

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.solvono.yourtv.R
import kotlin.jvm.internal.Ref
import androidx.core.util.Consumer
import java.util.concurrent.Callable

/**
 * Mode 0 shows a toast every 10 s and restarts the app after a minute;
 * mode 1 runs a task and posts its result to a handler.
 */
class RestartRunnable : Runnable {
    val mode: Int
    /**
     * Mode 0: the shared elapsed-time counter; mode 1: the Callable to run.
     */
    var state: Any? = null
    /**
     * Mode 0: the activity the toast is shown on; mode 1: the Consumer that receives the result.
     */
    var target: Any? = null
    /**
     * Mode 0: the settings fragment whose handler and context are used; mode 1: the Handler the
     * result is posted to.
     */
    var host: Any? = null

    constructor() {
        mode = 1
    }

    constructor(elapsedTime: Ref.LongRef, activity: FragmentActivity, settingsFragment: SettingsFragment) {
        mode = 0
        state = elapsedTime
        target = activity
        host = settingsFragment
    }

    override fun run() {
        when (mode) {
            0 -> {
                val settingsFragment = host as SettingsFragment
                val elapsedTime = state as Ref.LongRef
                // With a counter starting at 0, runs see 0, 10000, …, 50000 and toast six times,
                // and the seventh run sees 60000 and restarts; the Ref lets every reposted run
                // share one counter.
                if (elapsedTime.element < 60000L) {
                    android.widget.Toast.makeText(
                        target as FragmentActivity,
                        R.string.Download_X5_info,
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    elapsedTime.element += 10000L
                    settingsFragment.handler.postDelayed(this, 10000L)
                } else {
                    val intent = android.content.Intent(settingsFragment.requireContext(), com.solvono.yourtv.MainActivity::class.java)
                    // These flags start MainActivity in a fresh task, clearing the old back stack.
                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val pendingIntent = android.app.PendingIntent.getActivity(
                        settingsFragment.requireContext(),
                        0,
                        intent,
                        android.app.PendingIntent.FLAG_CANCEL_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                    )
                    val alarmManager = settingsFragment.requireContext().getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager
                    // The alarm fires one second later on wall-clock time, after the process
                    // killed below is gone, so the system relaunches the app.
                    alarmManager.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent)
                    settingsFragment.requireActivity().finish()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
            else -> {
                var result: Any? = null
                try {
                    // The task runs on whichever thread executes this runnable; only the consumer
                    // call moves to the handler's thread.
                    result = (state as Callable<*>).call()
                } catch (e: Exception) {
                    // a failed task delivers a null result
                }
                // The consumer gets null both when the task throws and when it returns null, so it
                // cannot tell the two apart.
                @Suppress("UNCHECKED_CAST")
                val consumer = target as Consumer<Any?>
                (host as Handler).post { consumer.accept(result) }
            }
        }
    }
}
