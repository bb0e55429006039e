/*
 * Runs MainActivity against a local HttpServer that serves a playlist at /a.m3u and .wav stream
 * bodies built by wav. Source "a" is stored as the active user source, and the app first loads it
 * from a cache file written just before start. The first test plays a channel that has two URLs,
 * opens the source list from the player's source button, and checks labels, probe results,
 * switching and auto-hide. The second test walks the source switcher's focus ring with the D-pad,
 * then refreshes the source from the server. setUp clears preferences and rewrites the source
 * entry, so the tests do not rely on each other's state.
 */
package com.solvono.yourtv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.widget.CompoundButton
import app.ui.AppSettings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The per-channel source list (ListFragment, J10) and the menu switcher's refresh button and focus ring (J9). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SourceListTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Nullable so tearDown can skip it when a test fails before start.
     */
    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        resetSharedState()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler serves every path; any path it does not recognise gets a 404.
        server.createContext("/") { ex ->
            val p = ex.requestURI.path
            val body = when {
                // An HLS-like master list inside the stream: the probe takes the largest RESOLUTION.
                p.endsWith("hd.wav") -> wav(10, "RESOLUTION=640x360 RESOLUTION=1280x720 RESOLUTION=960x540")
                // Must come after the hd.wav case, since both end in .wav and the first matching
                // branch wins.
                p.endsWith(".wav") -> wav(10)
                // The server's /a.m3u differs from the cached copy: channel A1 in group G and H1
                // in group H, which the refresh test looks for.
                p == "/a.m3u" -> m3u("G" to "A1", "H" to "H1").toByteArray()
                else -> null
            }
            // HEAD requests get only a status and a length of -1, so a probe can check a URL
            // without downloading the body.
            val head = ex.requestMethod == "HEAD"
            // A length of -1 tells HttpServer that no body follows, both for a 404 and for a HEAD
            // request.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || head) -1 else body.size.toLong())
            if (!head) body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        // A thread pool lets probe and stream requests be served at the same time instead of one
        // after another.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // clear then put makes server_url the only stored setting, and commit finishes before the
        // activity starts.
        AppSettings.sp.edit().clear().putString("server_url", base).commit()
        // Source a is a user source pointing at /a.m3u and is the active one.
        ctx.getSharedPreferences("SourceCache", Context.MODE_PRIVATE).edit().clear()
            .putString("url_a", "$base/a.m3u").putString("source_type_a", "user").putString("active_source", "a").commit()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop(0)
    }

    /**
     * Each pair is group to name. A name of the form "N/P" shows N but streams from P.wav, so
     * "A1/A1hd" is a second URL for channel A1.
     */
    private fun m3u(vararg ch: Pair<String, String>) =
        "#EXTM3U\n" + ch.joinToString("") { (g, n) -> "#EXTINF:-1 group-title=\"$g\",${n.substringBefore('/')}\n$base/${n.substringAfter('/')}.wav\n" }


    /** Starts with source "a" whose cached playlist is [cache]. */
    private fun start(cache: String): MainActivity {
        // Written before setup, so the activity starts from this playlist rather than from the
        // server's /a.m3u.
        File(ctx.filesDir, "cache_a").writeText(cache)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller!!.get()
    }

    @Test
    fun channelSourceListMarksThePlayingSourceProbesEachAndPlaysTheChosenOne() {
        // Two URLs under one name in one group are one channel with two sources.
        val act = start(m3u("G" to "A1", "G" to "A1/A1hd"))
        val player = act.playerFragment.player
        fun url() = player.currentMediaItem?.localConfiguration?.uri.toString()
        // Playback starts on the first source, A1.wav.
        waitFor("A1 playing") { url() == "$base/A1.wav" }
        assertEquals(listOf("A1"), act.viewModel.channels.map { it.tv.name })

        act.playerFragment.binding!!.btnSource.performClick()
        idle()
        val f = act.sourcesFragment
        assertTrue(f.isVisible)
        fun rows() = (0 until f.sourceAdapter.itemCount).map {
            f.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<CompoundButton>(R.id.source_switch)!!
        }
        fun text(id: Int) = f.requireView().findViewById<android.widget.TextView>(id)!!.text.toString()
        // A row label gains " ms" once its probe has finished, so waiting for it on both rows
        // waits for both probes.
        waitFor("both sources probed") { rows().size == 2 && rows().all { it.text.contains(" ms") } }
        // A1.wav carries no RESOLUTION text and is labelled Unknown. A1hd lists 640x360, 1280x720
        // and 960x540, and the largest, 1280x720, is shown.
        assertTrue(rows()[0].text.toString(), rows()[0].text.startsWith("Source 1 Unknown "))
        assertTrue(rows()[1].text.toString(), rows()[1].text.startsWith("Source 2 1280x720 "))
        assertEquals(listOf(true, false), rows().map { it.isChecked })
        assertEquals("Playing source 1 of 2", text(R.id.current_source))
        assertEquals("2 sources", text(R.id.source_count))
        assertTrue(rows()[0].isFocused)

        // Clicking the second row switches playback to A1hd.wav at once; the list then redraws,
        // with its check marks and focus on the new source.
        rows()[1].performClick()
        idle()
        assertEquals("$base/A1hd.wav", url())
        waitFor("rows shown again") { rows().size == 2 && rows().all { it.text.contains(" ms") } }
        assertEquals(listOf(false, true), rows().map { it.isChecked })
        assertEquals("Playing source 2 of 2", text(R.id.current_source))
        assertTrue(rows()[1].isFocused)

        // Focus within the list keeps it; 5 s after focus has left it the list hides.
        rows()[0].requestFocus()
        // Six seconds is past the 5 s delay, yet the list stays because focus is still inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(f.isVisible)
        act.showMenu()
        // Moving focus to the menu starts the 5 s countdown; right after the move the list is
        // still shown.
        act.menuFragment.binding!!.sourceSwitcherText.requestFocus()
        idle()
        assertTrue(f.isVisible)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(f.isHidden)
    }

    @Test
    fun refreshReloadsTheActiveSourceAndTheSwitcherRingFollowsTheDpad() {
        val act = start(m3u("G" to "OLD"))
        // The cached playlist, with its single channel OLD, loads first.
        waitFor("cached source loaded") { act.viewModel.channels.map { it.tv.name } == listOf("OLD") }
        act.showMenu()
        idle()
        val menu = act.menuFragment
        val b = menu.binding!!

        // Right goes text -> refresh -> delete -> prev -> add -> text; left goes back.
        val ring = listOf(b.sourceSwitcherText, b.sourceSwitcherRefresh, b.sourceSwitcherDelete, b.sourceSwitcherPrev, b.sourceSwitcherAdd)
        b.sourceSwitcherText.requestFocus()
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)) {
            // Right starts at the ring's second item and wraps back to text. Left walks the ring
            // reversed, from add back to text, so each direction ends on text after five steps.
            val order = if (key == KeyEvent.KEYCODE_DPAD_RIGHT) ring.drop(1) + ring[0] else ring.reversed()
            for (next in order) {
                // The activity must report each key as handled, including the wrap-around steps.
                assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
                idle()
                assertTrue("ring step to ${ring.indexOf(next)}", next.isFocused)
            }
        }

        // Refresh downloads the shown source again: its new channels play and are cached; the menu then shows both groups.
        b.sourceSwitcherRefresh.performClick()
        // The server's /a.m3u holds A1 and H1, which replace the cached OLD.
        waitFor("source refreshed") { act.viewModel.channels.map { it.tv.name } == listOf("A1", "H1") }
        assertTrue(File(ctx.filesDir, "cache_a").readText().contains("H1"))
        // Advances 2.6 s of main-looper time before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals(3, menu.groupAdapter.itemCount)
        // Refreshing keeps the single source a rather than adding a new entry.
        assertEquals(listOf("a"), menu.sources.keys.toList())
        assertEquals("$base/a.m3u", b.sourceSwitcherText.text.toString())
    }
}
