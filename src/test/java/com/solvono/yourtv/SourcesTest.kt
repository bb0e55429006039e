/*
 * Tests MainActivity's source handling against a local HttpServer. Each stored source id maps to
 * /<id>.m3u, a playlist with one channel named after the id in upper case plus "1", so a gives A1.
 * source writes the SourceCache preferences and an optional cache_<id> file, and start then picks
 * the active source and builds the activity. The tests cover the menu switcher's add, step and
 * delete buttons with and without premium, the sources dialog, an expiry broadcast that removes
 * sources, and a wake lock taken on screen-off during playback. The hold latch lets a test keep
 * .wav requests waiting until the player is configured.
 */
package com.solvono.yourtv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.data.ReqSourceAdd
import app.ui.AppSettings
import app.ui.SourcesFragment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The menu's source switcher (J9), the sources dialog (J10) and AppEventReceiver (J11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SourcesTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /** Holds back the channel streams until counted down. */
    private var hold = java.util.concurrent.CountDownLatch(0)
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val sc get() = ctx.getSharedPreferences("SourceCache", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        resetSharedState()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val p = ex.requestURI.path
            // Waits at most 10 s on the latch, so a missing countDown delays a request instead of
            // blocking it forever.
            if (p.endsWith(".wav")) hold.await(10, java.util.concurrent.TimeUnit.SECONDS)
            val body = when {
                p.endsWith(".wav") -> wav(60)
                // An empty body is a playlist with no channels, which the add dialog must refuse.
                p == "/empty.m3u" -> ByteArray(0)
                // /b.m3u yields channel B1 streaming from $base/B1.wav, so each id's playlist
                // plays its own stream.
                p.endsWith(".m3u") -> m3u(p.removePrefix("/").removeSuffix(".m3u").uppercase() + "1").toByteArray()
                else -> null
            }
            // A length of -1 means no body, used both for a 404 and for the empty playlist.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        // Handlers can block on hold, so a thread pool keeps playlist requests answered while
        // stream requests wait.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        AppSettings.sp.edit().clear().putString("server_url", base).commit()
        sc.edit().clear().commit()
    }

    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /** Destroying the activity stops its web server on port 34567 for the next test. */
    @After
    fun tearDown() {
        // Releases any waiting stream requests first, so blocked handlers can finish before the
        // server stops.
        hold.countDown()
        controller?.pause()?.stop()?.destroy()
        server.stop(0)
    }

    /**
     * name is both the channel title and the stream file; for example, "B1" streams from
     * $base/B1.wav.
     */
    private fun m3u(name: String) = "#EXTM3U\n#EXTINF:-1 group-title=\"G\",$name\n$base/$name.wav\n"

    /** Stores source [id] with its URL and, when [cached], its playlist cache. */
    private fun source(id: String, cached: Boolean = true) {
        // Without a cache file only the URL is stored, which the expiry test uses to see a fetch
        // from the server.
        if (cached) File(ctx.filesDir, "cache_$id").writeText(m3u(id.uppercase() + "1"))
        sc.edit().putString("url_$id", "$base/$id.m3u").putString("source_type_$id", "user").commit()
    }


    /**
     * Written before setup so the activity starts on this source; active should be an id already
     * stored by source.
     */
    private fun start(active: String): MainActivity {
        sc.edit().putString("active_source", active).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller!!.get()
    }

    /**
     * Names of the loaded channels; since each source has one distinct channel, they show which
     * source is loaded.
     */
    private fun MainActivity.playing() = viewModel.channels.map { it.tv.name }

    /**
     * Stored source ids, recovered from the url_<id> keys.
     */
    private fun urlIds() = sc.all.keys.filter { it.startsWith("url_") }.map { it.removePrefix("url_") }.toSet()

    /**
     * Depth-first search for the first view of class c; null when there is none.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    @Test
    fun switcherAddsStepsAndDeletesSources() {
        source("a")
        val act = start("a")
        val menu = act.menuFragment
        waitFor("source a loaded") { act.playing() == listOf("A1") }
        // Premium is granted after the first load and before the first switcher click.
        AppSettings.isPayValid = true
        val b = menu.binding!!

        // Add: blank lines and a playlist without channels are refused, the good URL is saved, made active and shown.
        b.sourceSwitcherAdd.performClick()
        val add = ShadowAlertDialog.getLatestAlertDialog()
        // Four lines are entered, and only /b.m3u yields a new id; single() below depends on that.
        find(add.window!!.decorView, EditText::class.java)!!.setText(" \n$base/empty.m3u\n\n$base/b.m3u\n")
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("source b added") { menu.sources.size == 2 }
        // The app chooses the new id, so it is found as the one id other than a.
        val id = (urlIds() - "a").single()
        assertEquals(setOf("a", id), urlIds())
        assertEquals("$base/b.m3u", sc.getString("url_$id", null))
        assertEquals("user", sc.getString("source_type_$id", null))
        assertEquals(id, sc.getString("active_source", null))
        assertTrue(File(ctx.filesDir, "cache_$id").exists())
        assertEquals(listOf("B1"), act.playing())
        assertEquals("$base/b.m3u", b.sourceSwitcherText.text.toString())

        // Next: two steps go round the two sources and back, one of them wrapping to the start.
        val first = menu.sourceIndex
        b.sourceSwitcherPrev.performClick()
        idle()
        // With two sources, (first + 1) % 2 is the other index: from 1 it wraps to 0, and from 0
        // it goes to 1.
        assertEquals((first + 1) % 2, menu.sourceIndex)
        assertEquals("a", sc.getString("active_source", null))
        assertEquals(listOf("A1"), act.playing())
        b.sourceSwitcherPrev.performClick()
        idle()
        assertEquals(first, menu.sourceIndex)
        assertEquals(listOf("B1"), act.playing())

        // Delete: the shown source and its cache go, the remaining one becomes active.
        b.sourceSwitcherDelete.performClick()
        // In this dialog the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(setOf("a"), urlIds())
        assertFalse(File(ctx.filesDir, "cache_$id").exists())
        assertEquals(listOf("a"), menu.sources.keys.toList())
        assertEquals("a", sc.getString("active_source", null))
        assertEquals(listOf("A1"), act.playing())

        // An unanswered delete dialog closes itself after 15 s and deletes nothing.
        b.sourceSwitcherDelete.performClick()
        val del = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(del.isShowing)
        // Exactly 15 s of main-looper time reaches the auto-close delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertFalse(del.isShowing)
        assertEquals(setOf("a"), urlIds())
    }

    @Test
    fun withoutPremiumEachSwitcherActionOnlyToasts() {
        source("a")
        source("b")
        val act = start("a")
        waitFor("source a loaded") { act.playing() == listOf("A1") }
        // Premium is removed after loading, so only the switcher actions are affected.
        AppSettings.isPayValid = false
        val b = act.menuFragment.binding!!
        // Taken before the clicks; if any click opened a dialog, this would no longer be the
        // latest one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val index = act.menuFragment.sourceIndex
        // Each click must add exactly one toast, so after the click at index n the count is n + 1,
        // assuming no earlier toast in this test.
        for ((n, button) in listOf(b.sourceSwitcherPrev, b.sourceSwitcherAdd, b.sourceSwitcherDelete).withIndex()) {
            button.performClick()
            idle()
            assertEquals(n + 1, ShadowToast.shownToastCount())
            assertEquals(act.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast())
        }
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(index, act.menuFragment.sourceIndex)
        assertEquals(setOf("a", "b"), urlIds())
        assertEquals("a", sc.getString("active_source", null))
    }

    @Test
    fun sourcesDialogListsSourcesWithActiveOneSelected() {
        // Saves a list holding a and then b; the rows checked below follow that order.
        AppSettings.saveSources(AppSettings.gson.toJson(listOf(ReqSourceAdd("a", "$base/a.m3u"), ReqSourceAdd("b", "$base/b.m3u"))))
        source("a")
        source("b")
        val act = start("b")
        waitFor("source b loaded") { act.playing() == listOf("B1") }
        // A new SourcesFragment instance is shown directly on the activity's fragment manager.
        val f = SourcesFragment()
        f.show(act.supportFragmentManager, "sources")
        idle()
        val list = f.requireView().findViewById<RecyclerView>(R.id.source_list)
        // Measuring and laying out at 960x540 binds both rows, so their view holders can be
        // fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 960, 540)
        val rows = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<CompoundButton>(R.id.source_switch) }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("$base/a.m3u", "$base/b.m3u"), rows.map { it.text.toString() })
        // Only b, the active source, is checked.
        assertEquals(listOf(false, true), rows.map { it.isChecked })
        // The count line stays hidden in this dialog, whereas the per-channel list shows it.
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.source_count).visibility)
    }

    @Test
    fun expiryBroadcastDropsNamedSourcesAndSwitchesToARemainingOne() {
        // a has no cache file, so switching to it later forces a download of /a.m3u.
        source("a", cached = false)
        source("b")
        source("c")
        val act = start("b")
        val menu = act.menuFragment
        waitFor("source b loaded") { act.playing() == listOf("B1") }
        // The broadcast lists the ids whose caches are dropped and names b as the active source.
        fun expire(vararg ids: String) = act.sendBroadcast(Intent("com.sample.yourtv.TEST_CODE_EXPIRED")
            .putStringArrayListExtra("deleted_cache_files", arrayListOf(*ids)).putExtra("active_source", "b"))

        // A source other than the active one expires: it goes, the active one stays.
        expire("c")
        idle()
        assertEquals(setOf("a", "b"), urlIds())
        assertEquals(setOf("a", "b"), menu.sources.keys)
        assertEquals("b", sc.getString("active_source", null))
        // The switcher index still points at b after removing c changed the key set.
        assertEquals(menu.sources.keys.indexOf("b"), menu.sourceIndex)
        assertEquals(listOf("B1"), act.playing())

        // The active one expires: the remaining source, which has no cache, becomes active and is fetched.
        expire("b")
        // a has no cache, so it is fetched from the server, and its cache file exists afterwards.
        waitFor("source a fetched") { act.playing() == listOf("A1") }
        assertEquals(setOf("a"), urlIds())
        assertEquals(listOf("a"), menu.sources.keys.toList())
        assertEquals(0, menu.sourceIndex)
        assertEquals("a", sc.getString("active_source", null))
        assertTrue(File(ctx.filesDir, "cache_a").exists())
    }

    @Test
    fun wakeLockIsHeldWhileScreenIsOffDuringPlayback() {
        // Turns on play_on_screen_off and wake_lock before start, so the activity starts with both
        // settings.
        AppSettings.sp.edit().putBoolean("play_on_screen_off", true).putBoolean("wake_lock", true).commit()
        source("a")
        // Streams are held back until the audio track is disabled, so playback cannot begin before
        // the player is set up.
        hold = java.util.concurrent.CountDownLatch(1)
        val act = start("a")
        val player = act.playerFragment
        // The shadow audio track takes the audio at once; with the audio off the player keeps real time.
        player.player.trackSelectionParameters = player.player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_AUDIO, true).build()
        hold.countDown()
        waitFor("channel A1 playing") { player.isAdded && player.player.isPlaying }

        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // getLatestWakeLock returns the most recently created lock, which must be the one the
        // player keeps.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertNotNull(lock)
        assertTrue(lock.isHeld)
        assertSame(lock, player.screenOffWakeLock)

        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertFalse(lock.isHeld)
        assertNull(player.screenOffWakeLock)

        // A lock that timed out after 10 minutes is not released again when the screen comes on.
        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // Kept so the last check can show that no newer lock was created.
        val timed = ShadowPowerManager.getLatestWakeLock()
        // Eleven minutes passes the 10-minute timeout, so the lock has timed out before the screen
        // comes on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertNull(player.screenOffWakeLock)

        // Not playing: the screen goes off without a lock.
        player.player.pause()
        act.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // The same lock as before means that turning the screen off while paused created no new
        // one.
        assertSame(timed, ShadowPowerManager.getLatestWakeLock())
        assertNull(player.screenOffWakeLock)
    }
}
