/*
 * Drives MainActivity with remote-control key events against a three-channel playlist in two
 * groups, News (A1, A2) and Sport (B1). Helpers open an activity with the remote-settings server
 * left unbound, then load the playlist. Keys are sent as a down/up pair followed by 300 ms of
 * main-looper time, so posted UI work settles. Tests cover channel stepping and reversal, the
 * group and channel menu, and premium-only group hiding saved in preferences. They also cover
 * restoring the last played channel across a restart and the help text's locale. Every controller
 * is recorded so teardown destroys it and resets the premium flag.
 */
package com.solvono.yourtv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import app.ui.AppSettings
import app.ui.HelpFragment
import app.ui.SimpleServer
import com.solvono.yourtv.databinding.ChannelBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** Remote keys, the channel menu and the help overlay (issue 5) with a loaded playlist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MenuKeysTest {
    private val m3u = """#EXTM3U
#EXTINF:-1 tvg-name="A1" group-title="News",A1
http://127.0.0.1:9/a1
#EXTINF:-1 tvg-name="A2" group-title="News",A2
http://127.0.0.1:9/a2
#EXTINF:-1 tvg-name="B1" group-title="Sport",B1
http://127.0.0.1:9/b1
"""

    /**
     * Advances the main looper clock by 300 ms; longer timers, such as the help's five minutes,
     * need their own idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Every opened controller, so unpay() can destroy them all, including both activities of the
     * restart test and one per locale in the help test.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()

    // The remote-settings web server stays unbound here: port 34567 is not the test's to take.
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also {
        started.add(it)
        it.get().httpServer = SimpleServer(it.get())
    }.setup().get()

    /**
     * Idles once before loading so the start-up work posted by setup has run before loadSource is
     * called.
     */
    private fun start(): MainActivity {
        val a = open()
        idle()
        a.viewModel.loadSource(m3u, null, "test://p", "p")
        idle()
        return a
    }

    /**
     * Both halves of the key press are sent, and the idle after them lets any channel switch or
     * fragment change land before the caller asserts.
     */
    private fun press(a: MainActivity, key: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        idle()
    }

    private fun playing(a: MainActivity) = a.viewModel.currentChannel.value!!.tv.name

    /**
     * Row 0 is All channels, 1 is News and 2 is Sport, as the menu test's clicks show.
     */
    private fun groupRow(a: MainActivity, i: Int) = a.menuFragment.binding!!.group.findViewHolderForAdapterPosition(i)!!.itemView

    @After
    fun unpay() {
        // isPayValid is static state shared across tests; left true, later tests could hide groups
        // without premium.
        AppSettings.isPayValid = false
        started.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun keysSwitchChannelsReversedAndNotUnderSettings() {
        val a = start()
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.menuFragment.isHidden)
        assertEquals("A1", playing(a))
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", playing(a))
        press(a, KeyEvent.KEYCODE_CHANNEL_UP)
        // In normal order the up keys step back: A2, then A1, then a wrap to B1.
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("B1", playing(a))
        // Changes within the overlay's 3 s each show their own number.
        assertEquals("3", ChannelBinding.bind(a.channelFragment.requireView()).content.text.toString())
        // Read at key time: no restart is needed, and down now steps from B1 back to A2.
        AppSettings.sp.edit().putBoolean("channel_reversal", true).commit()
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", playing(a))
        press(a, KeyEvent.KEYCODE_MENU)
        assertTrue(a.settingFragment.isVisible)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("A2", playing(a))
    }

    @Test
    fun menuShowsGroupsAndChannelsClickPlaysBackHidesAndWraps() {
        val a = start()
        press(a, KeyEvent.KEYCODE_BACK)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val menu = a.menuFragment
        assertTrue(menu.isVisible)
        // All channels plus News and Sport; News, the first real group, starts selected with its
        // two channels.
        assertEquals(3, menu.groupAdapter.itemCount)
        assertEquals("News", menu.listAdapter.group!!.name)
        assertEquals(2, menu.listAdapter.itemCount)
        // D-pad: down on the last group wraps to the first, "All channels"; right moves into the channel list.
        groupRow(a, 2).requestFocus()
        groupRow(a, 2).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idle()
        assertTrue(groupRow(a, 0).hasFocus())
        groupRow(a, 0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        assertTrue(menu.binding!!.list.findViewHolderForAdapterPosition(0)!!.itemView.hasFocus())
        assertTrue(menu.listAdapter.focused)
        groupRow(a, 0).performClick()
        idle()
        assertEquals(3, menu.listAdapter.itemCount)
        groupRow(a, 2).performClick()
        idle()
        assertEquals("Sport", menu.listAdapter.group!!.name)
        assertEquals(1, menu.listAdapter.itemCount)
        menu.binding!!.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals("B1", playing(a))
        assertTrue(menu.isHidden)
        press(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(menu.isVisible)
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(menu.isHidden)
    }

    @Test
    fun hidingAGroupNeedsPremiumAndIsSaved() {
        val a = start()
        // Hidden groups are kept in the YourTVPrefs file as a JSON array of group names.
        val prefs = a.getSharedPreferences("YourTVPrefs", Context.MODE_PRIVATE)
        groupRow(a, 2).performLongClick()
        idle()
        // Without premium the long press changes nothing: no key is written and all three groups
        // are still listed.
        assertFalse(prefs.contains("hidden_groups"))
        assertEquals(3, a.menuFragment.groupAdapter.itemCount)
        AppSettings.isPayValid = true
        groupRow(a, 2).performLongClick()
        idle()
        assertEquals("[\"Sport\"]", prefs.getString("hidden_groups", null))
        assertEquals(2, a.menuFragment.groupAdapter.itemCount)
        // A long press on "All channels" shows every group again.
        groupRow(a, 0).performLongClick()
        idle()
        assertEquals("[]", prefs.getString("hidden_groups", null))
        assertEquals(3, a.menuFragment.groupAdapter.itemCount)
    }

    /** The channel saved is the one that played, of its own list; restored at start, it is the loaded list's own entry. */
    @Test
    fun restartRestoresTheChannelOfTheListThatPlayedAndKeysGoOnFromIt() {
        // Cleared so only the channels played in the loop below are in the stable-source list.
        AppSettings.sp.edit().remove("stable_sources").commit()
        val q = "#EXTM3U\n" + (1..3).joinToString("") { "#EXTINF:-1 group-title=\"Q\",Q$it\nhttp://127.0.0.1:9/q$it\n" }
        var a = start()
        press(a, KeyEvent.KEYCODE_BACK)
        // For each list the down key moves to its second channel, A2 and then Q2, and
        // IoTaskCoroutine runs for it; Q2 is therefore the last channel played.
        for (list in listOf("p" to m3u, "q" to q)) {
            a.viewModel.loadSource(list.second, null, "test://${list.first}", list.first)
            press(a, KeyEvent.KEYCODE_DPAD_DOWN)
            kotlinx.coroutines.runBlocking { app.ui.IoTaskCoroutine(a.viewModel.currentChannel.value!!, 4).invoke() }
            Thread.sleep(5)
        }
        assertEquals("Q2", playing(a))
        // Removed from started so teardown does not destroy it a second time.
        started.removeAt(0).pause().stop().destroy()

        a = open()
        idle()
        // Q2 plays again in the new activity before any playlist is loaded.
        assertEquals("Q2", playing(a))
        a.viewModel.loadSource(q, null, "test://q", "q")
        idle()
        // Identity, not equality: after the reload the current channel is the loaded list's own
        // entry, and the down key steps on from it to Q3.
        assertTrue(a.viewModel.channels.any { it === a.viewModel.currentChannel.value })
        press(a, KeyEvent.KEYCODE_BACK)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Q3", playing(a))
    }

    @Test
    fun helpTextFollowsLocale() {
        // Each locale expects its own first line of help text; fr expects the English line.
        for ((q, first) in listOf("en" to "YourTV help", "zh-rTW" to "YourTV 說明", "zh-rCN" to "YourTV 帮助", "fr" to "YourTV help")) {
            // The leading + adds the locale to the TV qualifiers from @Config instead of replacing
            // them.
            RuntimeEnvironment.setQualifiers("+$q")
            // A fresh activity per locale, so it inflates with the new resources.
            val a = open()
            idle()
            press(a, KeyEvent.KEYCODE_BACK)
            press(a, KeyEvent.KEYCODE_HELP)
            val help = a.supportFragmentManager.findFragmentByTag("HelpFragment") as HelpFragment
            val text = help.requireView().findViewById<TextView>(R.id.helpText).text.toString()
            assertEquals(q, first, text.lines().first())
        }
        // Left open with the app in the background, the help closes itself after 5 minutes.
        started.last().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertNull(started.last().get().supportFragmentManager.findFragmentByTag("HelpFragment"))
    }
}
