/*
 * Checks the config-file and reporting paths against the StandIn process: a source list fetched
 * through a contents API with an ETag cache, appending to a URL list without duplicates, resolving
 * a short code to a playlist, the crash upload and the device-id upload at start. tearDown stops
 * activities started through startMain, clears AppSettings and resets the active account, so no
 * test sees another's state.
 */
package app.ui

import android.content.Context
import app.account.ActiveAccount
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ConfigFilesTest {
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        stopAll(started)
        AppSettings.sp.edit().clear().commit()
        ActiveAccount.current = null
    }

    /**
     * Creates missing parent folders before writing and returns the File, so a test can read it
     * back later.
     */
    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun configFilesAndCodesThroughTheStandIn() = StandIn().use { s ->
        val app = RuntimeEnvironment.getApplication()
        AppSettings.sp.edit().putString("server_url", s.url)
            .putString("github_tokens", """{"sample-owner/sample-repo":"t0ken"}""").commit()
        val list = "http://127.0.0.1/one.m3u\nhttp://127.0.0.1/two.m3u\nhttp://127.0.0.1/three.m3u"
        s.dir.put("github/example-user/example-repo/yourtvurls_new.txt", list)
        val vm = PlaylistViewModel(app)
        // Runs ConfigFetchCoroutine(vm, 0, 0) to completion and returns what it yields.
        fun sourceList() = runBlocking { ConfigFetchCoroutine(vm, 0, 0).invoke(this) }

        // The source list through the contents API; on 304 the ETag cache answers.
        assertEquals(list, sourceList())
        val cache = app.getSharedPreferences("GithubCache", Context.MODE_PRIVATE)
        cache.edit().putString("cache_yourtvurls_new.txt", "cached copy").commit()
        // The first fetch stored an ETag, so this request is expected to get 304, and the answer
        // comes from the cache_yourtvurls_new.txt entry just written.
        assertEquals("cached copy", sourceList())
        AppSettings.sp.edit().putString("yourtv_urls", "missing.txt").commit()
        // A file name the server does not have gives an empty string.
        assertEquals("", sourceList())

        // Appending a URL writes it once; a duplicate (even with a #suffix) is skipped.
        val urls = s.dir.put("github/sample-owner/sample-repo/urls.txt", "http://127.0.0.1/old.m3u\n")
        repeat(2) {
            val url = if (it == 0) "http://127.0.0.1/new.m3u" else "http://127.0.0.1/new.m3u#again"
            // The second URL differs only by its #again suffix, so the file gains one line and the
            // log shows one PUT.
            assertTrue(runBlocking { AppendUrlTask("urls.txt", app, "main", url, null).run() }.isSuccess)
        }
        assertEquals("http://127.0.0.1/old.m3u\nhttp://127.0.0.1/new.m3u", urls.readText())
        assertEquals(1, s.log.count { it.startsWith("PUT /repos/sample-owner/sample-repo/contents/urls.txt") })

        // A short code resolves to its playlist.
        val playlist = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.ts\n"
        s.dir.put("codes/abc12", playlist)
        // The note after the code is expected to be ignored, so "abc12 #note" reads codes/abc12.
        assertEquals(playlist, runBlocking { PlaylistFetchTask(app, "abc12 #note", "", "user").fetch(this) }.getOrNull())
    }

    @Test
    fun crashAndDeviceIdReachTheirEndpoints() = StandIn().use { s ->
        setAndroidId(LONG_ID)
        AppSettings.sp.edit().putString("server_url", "${s.url},${s.url}").commit()
        val app = RuntimeEnvironment.getApplication() as YourTVApplication
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        // YourTVApplication.onCreate installed it before the test began.
        assertTrue(installed is CrashReporter)
        val handedOn = ArrayList<Throwable>()
        try {
            // A CrashReporter created after this point is expected to hand the crash on to this
            // handler, which records it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
            val crash = IllegalStateException("boom at test")
            CrashReporter(app).uncaughtException(Thread.currentThread(), crash)
            val logs = File(s.dir, "crash-logs").listFiles().orEmpty()
            assertEquals(1, logs.size)
            assertTrue(logs[0].readText().let { it.contains("boom at test") && it.contains("APP: 1.0,") })
            assertSame(crash, handedOn.single())
        } finally {
            // The original handler is put back even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(installed)
        }

        // At start the device id goes to the first server that takes it, and the upload is recorded.
        startMain(started)
        val ids = File(s.dir, "android-ids.log")
        waitFor { AppSettings.sp.getLong("last_all_devices_upload", 0) > 0 }
        val lines = ids.readLines()
        // server_url lists the same server twice, yet one line is logged, so the upload stops at
        // the first server that accepts it.
        assertEquals(1, lines.size)
        assertTrue(lines[0].contains("\"android_id\":\"$LONG_ID\"") && lines[0].contains("\"version\":\"1.0\""))
    }
}
