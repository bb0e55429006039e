/*
 * Drives the app's update flow on a TV-sized Robolectric screen: a manual check from the settings
 * screen, the startup check, and the APK download with mirror fallback. The first two tests run
 * inside withStandIn, where MakerStandIn.java serves a fresh data folder and server_url points at
 * it, so rewriting version.json changes what the next check sees. The third uses an in-process
 * HttpServer that logs which mirror prefix each request came through. All waits go through
 * waitFor, which runs pending main-looper work between polls so that results posted from
 * background threads are delivered.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.data.ReleaseResponse
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.reply
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppUpdateTest {
    /** Bytes that no text round trip keeps. */
    private val apk = ByteArray(100_000) { (it * 7).toByte() }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, idling the main looper
     * before each try and returning the first non-null value. On timeout the failure names the
     * latest toast and the text of any showing dialog, which tells where the flow stopped.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        fail("timed out; toast ${ShadowToast.getTextOfLatestToast()}, dialog ${message(ShadowDialog.getLatestDialog())}")
        // fail always throws, but Kotlin sees it as returning Unit, so this throw lets the
        // function end without a value of T.
        throw AssertionError()
    }

    /**
     * Gives the message text only for a showing AlertDialog; any other dialog, a dismissed one or
     * null gives null.
     */
    private fun message(d: Any?) = (d as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Clicks "check for updates" and returns the dialog that answers. */
    private fun check(activity: MainActivity): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        activity.settingFragment.binding!!.checkVersion.performClick()
        val checking = activity.getString(R.string.checking_version)
        // Waits for a dialog newer than the one seen before the click, skipping the one that shows
        // checking_version while the request runs.
        return waitFor { ShadowDialog.getLatestDialog().takeIf { it !== before && message(it).let { m -> m != null && m != checking } } } as AlertDialog
    }

    /** Runs [block] with the maker stand-in serving a fresh data folder and the app pointed at it. */
    private fun withStandIn(block: (activity: MainActivity, port: Int, data: File) -> Unit) {
        val data = Files.createTempDirectory("standin").toFile()
        val port = ServerSocket(0).use { it.localPort }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the .java file directly with the JDK's own java launcher, passing the port and data
        // folder; its output goes to log.txt in that folder.
        val standIn = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/MakerStandIn.java", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(File(data, "log.txt")).start()
        try {
            waitFor { runCatching { Socket("127.0.0.1", port).close() }.getOrNull() }
            AppSettings.sp.edit().putString("server_url", "http://127.0.0.1:$port").apply()
            File(data, "yourtv-2.0.apk").writeBytes(apk)
            // FileProvider keeps the folders of the first test's app in a static cache; each test has its own.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            block(controller.get(), port, data)
        } finally {
            controller.pause().stop().destroy()
            standIn.destroy()
        }
    }

    /**
     * Builds a version reply one code above the installed one, so the check always finds an
     * update: for a current code of 1 the reply says 2, and apk_url names the file written in
     * withStandIn.
     */
    private fun newer(current: Long, port: Int) = """{"version_code":${current + 1},"version_name":"2.0","description":"Faster start",""" +
        """"apk_name":"yourtv-2.0.apk","apk_url":"http://127.0.0.1:$port/yourtv-2.0.apk"}"""

    @Test
    fun manualCheckOffersNewerVersionDownloadsAndInstalls() = withStandIn { activity, port, data ->
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.showSetting()
        shadowOf(Looper.getMainLooper()).idle()
        val current = activity.updater().currentVersionCode
        val version = File(data, "version.json")

        // version.json is read anew on each check, so rewriting it between clicks changes the
        // answer: an equal code gives already_latest and a cut-off JSON gives
        // invalid_version_info.
        version.writeText("""{"version_code":$current,"version_name":"1.0"}""")
        assertEquals(activity.getString(R.string.already_latest), message(check(activity)))
        version.writeText("""{"version_code":""")
        assertEquals(activity.getString(R.string.invalid_version_info), message(check(activity)))

        version.writeText(newer(current, port))
        val offer = check(activity)
        assertEquals(activity.getString(R.string.latest_version, "2.0") + "\nFaster start", message(offer))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The download runs in the background, so the install intent is waited for rather than
        // read at once.
        val install = waitFor { shadowOf(activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.solvono.yourtv.fileprovider", install.data!!.authority)
        val saved = activity.updater().prefs.getString("pending_apk_path", null)!!
        assertTrue(install.data!!.path!!.endsWith("yourtv-2.0.apk") && saved.endsWith("yourtv-2.0.apk"))
        assertArrayEquals(apk, File(saved).readBytes())
    }

    @Test
    fun startupCheckClearsCacheAndOffersForcedUpdate() = withStandIn { activity, port, data ->
        File(data, "version.json").writeText(newer(activity.updater().currentVersionCode, port))
        val cache = File(activity.filesDir, "cache_x").apply { writeText("#EXTM3U") }
        // Moves the main looper's clock 11 seconds ahead so that delayed startup work, the update
        // check among it, comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.please_update) } }
        assertFalse(cache.exists())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.latest_version, "2.0") + "\nFaster start", message(dialog))
        // Collects every Button in the dialog's view tree, so the button is found by its text
        // rather than by a positive, negative or neutral slot.
        fun View.buttons(): List<Button> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).buttons() } else listOfNotNull(this as? Button)
        // "Uninstall, then install": no uninstall screen answers here, so the app's details open and the installer starts.
        dialog.window!!.decorView.buttons().first { it.text == activity.getString(R.string.update_uninstall_install) }.performClick()
        val app = shadowOf(activity.application)
        // nextStartedActivity gives the latest first.
        assertEquals(Intent.ACTION_VIEW, waitFor { app.nextStartedActivity }.action)
        // The details-settings screen was started first, so it comes out second.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.nextStartedActivity.action)
    }

    @Test
    fun downloadTriesMirrorsInOrderAndReportsFailure() {
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            synchronized(asked) { asked += ex.requestURI.path.substringBefore("/http") }
            val body = if (ex.requestURI.path.startsWith("/good/")) apk else null
            // /good/ answers with apk, /chunked/ with apk in chunked encoding, and any other path
            // with 503 and no body.
            if (ex.requestURI.path.startsWith("/chunked/")) ex.reply(apk, 200, chunked = true) else ex.reply(body, if (body != null) 200 else 503)
        }
        server.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val activity = controller.get()
            AppSettings.sp.edit().putString("proxy", "$base/bad,$base/good").apply()
            val progress = mutableListOf<Int>()
            var result: Result<File>? = null
            // The download runs on the IO dispatcher because waitFor keeps the main thread busy
            // idling the looper.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                result = ApkDownloader.downloadApk(activity, "$base/github.com/yourtv.apk", "yourtv.apk") { progress += it }
            }
            val file = waitFor { result }.getOrThrow()
            // The failing mirror is asked three times before the next one is tried.
            assertEquals(listOf("/bad", "/bad", "/bad", "/good"), asked)
            assertArrayEquals(apk, file.readBytes())
            // Progress arrives in 5-percent steps, never goes down and ends at 100.
            assertTrue(progress.last() == 100 && progress.all { it % 5 == 0 } && progress == progress.sorted())
            // A body of unknown length (chunked) is read as well.
            AppSettings.sp.edit().putString("proxy", "$base/chunked").apply()
            result = null
            activity.lifecycleScope.launch(Dispatchers.IO) {
                result = ApkDownloader.downloadApk(activity, "$base/github.com/yourtv.apk", "yourtv.apk") {}
            }
            assertArrayEquals(apk, waitFor { result }.getOrThrow().readBytes())

            // Nothing answers: the user is told the download failed.
            AppSettings.sp.edit().putString("proxy", "$base/bad").apply()
            val updater = activity.updater()
            updater.release = ReleaseResponse(2, "2.0", "yourtv.apk", "$base/github.com/yourtv.apk", null)
            // With release set and only the failing mirror configured, invoking ThunkAction with
            // the updater and 1 is expected to end in the download_failed toast.
            ThunkAction(updater, 1).invoke()
            waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.download_failed) } }
        } finally {
            controller.pause().stop().destroy()
            server.stop(0)
        }
    }
}
