/*
 * Builds MainActivity while the X5 engine is not ready, opens the settings with Back then Menu,
 * and flips the web-view-type switch, checking the stored setting, the pending-download flag and
 * the toast. It then follows the intent that starts TbsDebugActivity, builds that activity, and
 * advances the looper clock: in the first 59 s five more toasts appear and no alarm is set; at 60
 * s an RTC alarm relaunching MainActivity is set, the activity is finishing and the process is
 * marked killed. resetSharedState runs first because the sandbox is shared with other tests.
 */
package com.solvono.yourtv

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import app.ui.AppSettings
import com.tencent.smtt.sdk.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Turning on the alternative web engine, which is not installed: its page opens, and a minute later the app restarts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class X5DownloadTest {
    @Test
    fun engineSwitchDownloadsAndRestarts() {
        resetSharedState()
        System.setProperty("server_url", "http://127.0.0.1:9")
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idle()
        // The init callback, posted to the main looper, has reported the system WebView by now.
        assertFalse(YourTVApplication.instance.x5Ready)
        // Back then Menu, each as a down and up key with idling, bring up the settings fragment
        // used below.
        for (code in intArrayOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            looper.idle()
        }
        activity.settingFragment.binding!!.switchWebviewType.performClick()
        looper.idle()
        assertTrue(AppSettings.webviewType())
        assertTrue(AppSettings.sp.getBoolean("x5_download_pending", false))
        assertEquals(activity.getString(R.string.Download_X5_info), ShadowToast.getTextOfLatestToast())

        // The engine's page opens in its own activity, on the stand-in WebView.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(TbsDebugActivity::class.java.name, started.component!!.className)
        // Built from the captured intent, as the app would launch it.
        val debug = Robolectric.buildActivity(TbsDebugActivity::class.java, started).setup().get()
        assertTrue(debug.findViewById<android.view.View>(R.id.webView) is WebView)

        // Six toasts over 50 s; at 60 s the relaunch of MainActivity is set, the activity ends and the process is killed.
        val toasts = ShadowToast.shownToastCount()
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals(toasts + 5, ShadowToast.shownToastCount())
        // No alarm yet at 59 s.
        assertEquals(null, alarms.nextScheduledAlarm)
        looper.idleFor(Duration.ofSeconds(1))
        // !! fails the test if no alarm has been set at 60 s.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm's PendingIntent carries the relaunch intent for MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // No further toast comes in the last second.
        assertEquals(toasts + 5, ShadowToast.shownToastCount())
    }
}
