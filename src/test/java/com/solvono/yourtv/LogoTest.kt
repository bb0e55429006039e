/*
 * Checks where channel logos come from and how they reach the UI. One local HTTP server serves
 * both the playlist and logo bytes and records every requested path. The first test lets the app
 * fetch logos for a loaded playlist and compares the files written under the image helper's logo
 * directory. The second sets a proxy first, then checks that the playlist request went through it
 * and that the settings show the version label. It also checks that the player icon loads each
 * selected channel's cached file.
 */
package com.solvono.yourtv

import android.os.Looper
import app.ui.AppSettings
import app.ui.DefaultSettingSaver
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LogoTest {
    /**
     * JUnit builds a new LogoTest for each test, so each test has its own server and serve()
     * registers its single "/" context once.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Handler threads append while the test thread reads, so a copy-on-write list is used.
     */
    private val hits = CopyOnWriteArrayList<String>()
    private val logoBytes = byteArrayOf(1, 2, 3, 4, 5)

    /**
     * Kept in a field so stop() tears the activity down even when an assertion fails mid-test.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        server.stop(0)
    }

    /** Logos of the loaded playlist: "tv" from the assets, "News" from its second URL after the first fails. */
    @Test
    fun logosComeFromAssetsThenCacheThenDownload() {
        val base = "http://127.0.0.1:${serve()}"
        // Two URLs joined by '|': the first gets no body from serve(), the second returns
        // logoBytes.
        val logos = "$base/missing.png|$base/news.png"
        resetSharedState()
        AppSettings.sp.edit().putString("source_url", "$base/list.m3u").putString("server_url", base).commit()
        // Set after serve() started the server: the handler reads playlist at request time, not
        // when it is registered.
        playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"G\",tv\nhttp://127.0.0.1:1/a.mp4\n" +
            "#EXTINF:-1 tvg-logo=\"$logos\" group-title=\"G\",News\nhttp://127.0.0.1:1/b.mp4\n"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val store = YourTVApplication.instance.imageHelper
        val deadline = System.currentTimeMillis() + 15000
        // Polls until News.png is in the store's cache or 15 s of real time pass; running out of
        // time does not fail here, the asserts below do.
        while (!store.cache.containsKey("News.png") && System.currentTimeMillis() < deadline) {
            // Advances the clock too: each logo waits 1 s before it is looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives the download threads time, since idleFor only runs main-looper
            // work.
            Thread.sleep(50)
        }
        val asset = YourTVApplication.instance.assets.open("logo/tv.png").use { it.readBytes() }
        assertArrayEquals(asset, File(store.logoDir, "tv.png").readBytes())
        assertArrayEquals(logoBytes, File(store.logoDir, "News.png").readBytes())
        assertTrue(hits.contains("/missing.png"))
        // Found in the cache now: no second download.
        val before = hits.size
        // Same name and URLs again: the hit count must not grow, so the cached file answered.
        runBlocking { store.waitForLogo("News", Utils.getUrls(logos)) }
        assertEquals(before, hits.size)
        // Dates are read strictly: a month-first one is no year 4 with day 2025.
        assertEquals("2025-04-03", java.text.SimpleDateFormat("yyyy-MM-dd").format(store.parseDate("04-03-2025")!!))
    }

    /** From the start: the settings show the manifest's version, the web page's proxy fronts a GitHub playlist URL, the player's icon takes each channel's cached logo (not the one before). */
    @Test
    fun versionProxyAndPlayerLogoReachTheirUsers() {
        val base = "http://127.0.0.1:${serve()}"
        resetSharedState()
        DefaultSettingSaver("""{"proxy":"$base/proxy"}""", 1).run()
        AppSettings.sp.edit().putString("source_url", "$base/github.com/list.m3u").putString("server_url", base).commit()
        playlist = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"$base/missing.png|$base/news.png\" group-title=\"G\",News\nhttp://127.0.0.1:1/b.mp4\n" +
            "#EXTINF:-1 group-title=\"G\",Plain\nhttp://127.0.0.1:1/c.mp4\n"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        val store = YourTVApplication.instance.imageHelper
        waitFor("logos cached", 20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); store.cache.containsKey("Plain.png") }
        // serve() picks its reply from the last path segment only, so a playlist request under
        // /proxy/ is still answered with the playlist.
        assertTrue(hits.first { it.endsWith("list.m3u") }.startsWith("/proxy/"))
        activity.showSetting()
        idle()
        assertEquals("1.0", activity.settingFragment.binding!!.versionName.text.toString())
        // Plain is selected before News, so the News check fails if the icon still showed the
        // previous channel's logo.
        for (name in listOf("Plain", "News")) {
            activity.viewModel.selectChannel(activity.viewModel.channels.first { it.tv.name == name })
            idle()
            val request = DrawableImageViewTarget(activity.playerFragment.binding!!.icon).request.toString()
            assertTrue(request, request.contains("[model=${File(store.logoDir, "$name.png")},"))
        }
    }

    private var playlist = ""

    private fun serve(): Int {
        server.createContext("/") { ex ->
            hits.add(ex.requestURI.path)
            // Any other last segment, /missing.png included, gets a null body, which the first
            // test relies on for its failing first logo URL.
            val body = when (ex.requestURI.path.substringAfterLast('/')) {
                "list.m3u" -> playlist.toByteArray()
                "news.png" -> logoBytes
                else -> null
            }
            ex.reply(body)
        }
        server.start()
        return server.address.port
    }
}

