/*
 * Tests playlist loading against a local HTTP server that is started before each test. Its address
 * is saved as server_url after the settings are cleared. The first test sets a source URL, starts
 * MainActivity and waits for the first channel to play. It then checks groups, duplicate-channel
 * merging and the source records in preferences. The second test feeds TXT, JSON and hex-encoded
 * M3U lists straight to ChannelListLoader and PlaylistViewModel, without an activity.
 */
package com.solvono.yourtv

import android.os.Looper
import app.ui.AppSettings
import app.ui.ChannelListLoader
import app.ui.PlaylistViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlaylistLoadTest {
    private lateinit var server: HttpServer
    /**
     * A getter, so it reads the port of the server created in start() for the current test.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        AppSettings.sp.edit().clear().putString("server_url", base).commit()
    }

    private var started: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @After
    fun stop() {
        started?.pause()?.stop()?.destroy()
        server.stop(0)
    }

    /**
     * Each path gets a fixed body; a path with no context, such as /missing, gets the JDK server's
     * 404.
     */
    private fun serve(path: String, body: String) = server.createContext(path) { ex -> ex.reply(body.toByteArray()) }


    /** The configured playlist URL is fetched at start, stored as a source, shown as groups and its first channel played. */
    @Test
    fun configuredPlaylistLoadsAndFirstChannelPlays() {
        // The two Ball lines share name and group, and the test expects one channel carrying both
        // URLs; CCTV1's tvg-name wins over its display title.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-name=\"CCTV1\" group-title=\"News\",CCTV-1 HD\n$base/live/1.m3u8\n" +
            "#EXTINF:-1 group-title=\"Sport\",Ball\n$base/live/2.ts\n#EXTINF:-1 group-title=\"Sport\",Ball\n$base/live/2b.ts\n")
        AppSettings.sp.edit().putString("source_url", "$base/list.m3u").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get()
        val player = activity.playerFragment.player
        waitFor { player.currentMediaItem != null }
        assertEquals("$base/live/1.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
        val vm = activity.viewModel
        assertEquals(listOf("All channels", "News", "Sport"), vm.groups.list().map { it.name })
        assertEquals(listOf("CCTV1", "Ball"), vm.channels.map { it.tv.name })
        assertEquals(2, vm.channels[1].tv.uris.size)
        // The source is found through the id stored under active_source; url_ plus that id holds
        // its URL.
        val id = vm.prefs.getString("active_source", null)
        assertEquals("$base/list.m3u", vm.prefs.getString("url_$id", null))
        assertTrue(vm.prefs.contains("cache_time_$id"))
        idle()
        assertEquals(3, activity.menuFragment.groupAdapter.itemCount) // the menu shows the groups
    }

    /** TXT, JSON and a hex-encoded M3U over several lines are fetched, merged (a missing list skipped) and read into groups and channels. */
    @Test
    fun txtJsonAndHexListsReadIntoGroupsAndChannels() {
        // TXT form: a line ending in ,#genre# opens a group, '#' separates one channel's URLs, and
        // a line without a name-URL pair yields no channel.
        serve("/a.txt", "央视,#genre#\nCCTV1,$base/1a#$base/1b\nno url here\n卫视,#genre#\nHunan,$base/2\n")
        // JSON form: group names map to channel arrays, each with a urls list or a single url.
        serve("/b.json", """{"Movies":[{"name":"Film","logo":"f.png","urls":["$base/3"]}],"Kids":[{"name":"Toon","url":"$base/4"}]}""")
        val m3u = "#EXTM3U\n#EXTINF:-1 tvg-name=\"Docs\" group-title=\"央视\",Docs HD\n$base/5\n"
        // Each byte becomes two upper-case hex digits, wrapped at 64 characters, 32 bytes, per
        // line.
        serve("/c.hex", m3u.toByteArray().joinToString("") { "%02X".format(it) }.chunked(64).joinToString("\n") + "\n")
        val vm = PlaylistViewModel(RuntimeEnvironment.getApplication())
        val urls = arrayListOf("$base/a.txt", "$base/missing", "$base/b.json", "$base/c.hex")
        val (text, used) = runBlocking { ChannelListLoader(vm, urls).load() }
        assertEquals(listOf("$base/a.txt", "$base/b.json", "$base/c.hex"), used)
        vm.loadSource(text!!, null, "merged", "m")
        // Docs comes from the M3U but joins the TXT's first group of the same name, so that group
        // is listed once.
        assertEquals(listOf("All channels", "央视", "卫视", "Movies", "Kids"), vm.groups.list().map { it.name })
        assertEquals(listOf("CCTV1", "Docs"), vm.channelsOf(vm.groups.list()[1]).map { it.tv.name })
        assertEquals(listOf("$base/1a", "$base/1b"), vm.channels[0].tv.uris.map { it.url })
        assertEquals("f.png", vm.channels.first { it.tv.name == "Film" }.tv.logo)
        // Numbers run 1 to 5 across all five channels in merged order, and the first channel
        // becomes current.
        assertEquals(listOf(1, 2, 3, 4, 5), vm.channels.map { it.tv.number })
        assertEquals("CCTV1", vm.currentChannel.value?.tv?.name)
    }
}
