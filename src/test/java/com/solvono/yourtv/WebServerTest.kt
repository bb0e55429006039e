/*
 * Starts MainActivity as a TV device, which brings up the app's own HTTP server on the fixed port
 * 34567, and talks to it with HttpURLConnection from a single background thread while the test
 * thread idles the main looper. A second local HttpServer serves a two-channel playlist for
 * sources to point at. The first test adds that source, imports pasted channels, then removes the
 * source and checks its preference, cache file and switcher entry. The second test stores three
 * settings, then checks that malformed bodies get 400 and leave every preference as it was.
 */
package com.solvono.yourtv

import android.os.Looper
import app.ui.AppSettings
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The remote-configuration web server, reached through real HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class WebServerTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Port 0 gives a free port, which the source URL reads back.
     */
    private val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Requests run here so the test thread stays free to idle the main looper while it waits.
     */
    private val pool = Executors.newSingleThreadExecutor()

    @Before
    fun start() {
        // Nothing in this test listens on port 9.
        System.setProperty("server_url", "http://127.0.0.1:9")
        files.createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Remote One\nhttp://127.0.0.1:9/1\n#EXTINF:-1 group-title=\"News\",Remote Two\nhttp://127.0.0.1:9/2\n".toByteArray()
            ex.reply(body)
        }
        files.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Runs start-up work posted to the main looper before httpServer is checked.
        idle()
        assertTrue("port 34567 held by an activity another test left running", activity.httpServer!!.isAlive)
    }

    @After
    fun stop() {
        // Destroying the activity lets the next test's activity take port 34567, as the check in
        // start expects.
        controller.pause().stop().destroy()
        files.stop(0)
        // Interrupts any request still waiting.
        pool.shutdownNow()
    }


    /** Sends [body] to the app's server from another thread while the main looper runs; gives (status, reply). */
    private fun post(path: String, body: String?): Pair<Int, String> {
        val reply = pool.submit<Pair<Int, String>> {
            val c = URL("http://127.0.0.1:34567$path").openConnection() as HttpURLConnection
            // With no body the connection stays a GET.
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            // HttpURLConnection throws from inputStream for 400 and above, so those replies are
            // read from errorStream.
            c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
        }
        // poll's result is ignored: on a timeout, get below throws after 1 s.
        poll { reply.isDone }
        // One more idle so work the reply posted to the main looper runs before the assertions.
        idle()
        return reply.get(1, TimeUnit.SECONDS)
    }

    private fun channelNames() = activity.viewModel.channels.map { it.tv.name }

    @Test
    fun sourcesAreAddedImportedAndRemoved() {
        // A GET of "/" returns a page that names the add endpoint.
        assertTrue(post("/", null).second.contains("/api/source/add"))
        val url = "http://127.0.0.1:${files.address.port}/list.m3u"
        val added = post("/api/source/add", """{"id":"phone","uri":"$url"}""")
        assertEquals(200, added.first)
        assertTrue(added.second, added.second.contains("Source added"))
        assertEquals(listOf("phone"), AppSettings.playlistSources().map { it.id })
        assertEquals(listOf("Remote One", "Remote Two"), channelNames())
        // Index 0 means the new source is the selected one.
        assertEquals(0, activity.viewModel.sources.checked)

        // Content in "group,#genre#" then "name,url" lines; the import replaces the playlist's two
        // channels with this one.
        val imported = post("/api/channels/import", """{"content":"Sports,#genre#\nPasted,http://127.0.0.1:9/p","filename":"mine"}""")
        assertTrue(imported.second, imported.second.contains("Channels imported"))
        assertEquals(listOf("Pasted"), channelNames())

        post("/api/source/remove", """{"id":"phone"}""")
        assertTrue(AppSettings.playlistSources().isEmpty())
        assertTrue(activity.viewModel.sources.list().isEmpty())
        // Gone as with the menu's Delete: its URL and cache, and from the switcher.
        assertFalse(activity.viewModel.prefs.contains("url_phone"))
        assertFalse(java.io.File(activity.filesDir, "cache_phone").exists())
        assertFalse("phone" in activity.menuFragment.sources)
        // Removing the source leaves the imported channel list as it is.
        assertEquals(listOf("Pasted"), channelNames())
    }

    @Test
    fun settingsAreStoredAndBadBodiesChangeNothing() {
        post("/api/settings/channel", """{"channel":3}""")
        post("/api/settings/proxy", """{"proxy":"http://127.0.0.1:8118"}""")
        post("/api/settings/epg", """{"epg":"http://127.0.0.1:9/epg.xml"}""")
        assertEquals(3, AppSettings.sp.getInt("channel", 0))
        assertEquals("http://127.0.0.1:8118", AppSettings.sp.getString("proxy", null))
        assertEquals("http://127.0.0.1:9/epg.xml", AppSettings.sp.getString("epg", null))

        // A string snapshot of every preference, compared after the bad requests.
        val prefs = AppSettings.sp.all.toString()
        // Unparsable JSON, an object without an id, and a JSON null.
        for ((path, body) in listOf("/api/settings/proxy" to "{oops", "/api/source/remove" to "{}", "/api/settings/epg" to "null")) {
            val reply = post(path, body)
            assertEquals(body, 400, reply.first)
            // "rror" matches "Error" and "error" alike.
            assertTrue(reply.second, reply.second.contains("rror"))
        }
        assertEquals(prefs, AppSettings.sp.all.toString())
        // Bad bodies must not close the activity.
        assertFalse(activity.isFinishing)
    }
}
