/*
 * Holds helpers shared with other tests, plus the licence tests. StandIn runs MakerStandIn.java as
 * a child process over a fresh folder and keeps every line it prints in log, which tests search to
 * see which requests reached it. startMain and stopAll bracket MainActivity's lifetime around the
 * fixed web-server port 34567. The tests cover the register dialog, how RegistrationChecker turns
 * a pay-info reply into an AuthCheckResult, and how SourceStore.refreshPermissions turns a result
 * into authorized source indices; tearDown clears settings and isPayValid between them.
 */
package app.ui

import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.poll
import com.solvono.yourtv.reply
import com.solvono.yourtv.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The maker stand-in (stubs/server/MakerStandIn.java) as a process on 127.0.0.1, over a fresh data folder. */
internal class StandIn : AutoCloseable {
    val dir: File = Files.createTempDirectory("standin").toFile()
    /**
     * Port 0 lets the system pick a free port; the socket is closed at once so the child process
     * can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * A thread-safe list, since the reader thread appends while the test thread searches it.
     */
    val log = CopyOnWriteArrayList<String>()
    /**
     * stderr is merged into stdout, so the log gets both streams.
     */
    private val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/server/MakerStandIn.java", "$port", dir.path).redirectErrorStream(true).start()

    init {
        // A daemon thread never keeps the JVM alive; this one ends when the process's output
        // closes.
        thread(isDaemon = true) { proc.inputStream.bufferedReader().forEachLine { log.add(it) } }
        poll(30_000) { log.any { it.startsWith("Maker stand-in") } }
    }

    /**
     * Only the process is stopped; dir stays on disk.
     */
    override fun close() { proc.destroy() }
}

/** Starts MainActivity once its web server's port 34567 is free (a parallel test JVM may hold it); see [stopAll]. */
internal fun startMain(started: MutableList<ActivityController<MainActivity>>): MainActivity {
    // Binding and closing the port succeeds only when nothing else holds it; this is polled with a
    // 240_000 ms limit.
    poll(240_000) { runCatching { ServerSocket(34567).close() }.isSuccess }
    // The controller is recorded before setup, so stopAll still destroys it if setup throws.
    return Robolectric.buildActivity(MainActivity::class.java).also { started.add(it) }.setup().get()
}

/** Destroys the started activities, which stops their web servers. */
internal fun stopAll(started: MutableList<ActivityController<MainActivity>>) {
    // pause, stop and destroy follow the lifecycle order; clearing the list makes a second call do
    // nothing.
    started.forEach { it.pause().stop().destroy() }
    started.clear()
}

internal const val LONG_ID = "0123456789abcdef"

/**
 * Writes into Robolectric's Settings.Secure, where the app reads its device id.
 */
internal fun setAndroidId(id: String) =
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

/**
 * Formats epoch milliseconds as UTC with milliseconds and a literal Z, the form the pay-info
 * replies below use for date.
 */
internal fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LicenceGateTest {
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        stopAll(started)
        AppSettings.sp.edit().clear().commit()
        // isPayValid is process-wide and would otherwise carry over into the next test.
        AppSettings.isPayValid = false
    }

    @Test
    fun standInRefusalShowsRegisterDialogAndSubmitRegisters() {
        StandIn().use { standIn ->
            setAndroidId(LONG_ID)
            AppSettings.sp.edit().putString("server_url", standIn.url).commit()
            startMain(started)
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // At start the app asks pay-info with the device id.
            assertTrue(standIn.log.any { it == "GET /pay-info?android_id=$LONG_ID" })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val email = dialog.findViewById<EditText>(android.R.id.edit)
            val submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The field takes text (an e-mail address), not a class-less input type.
            assertEquals(android.text.InputType.TYPE_CLASS_TEXT, email.inputType and android.text.InputType.TYPE_MASK_CLASS)

            // Blank text gives the invalid_email toast and leaves the button enabled for another
            // try.
            email.setText("   ")
            submit.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
            assertTrue(submit.isEnabled)

            email.setText("user@example.com")
            submit.performClick()
            // A valid address is posted to /register.
            waitFor { standIn.log.any { it == "POST /register?android_id=$LONG_ID" } }
            // The stand-in still refuses, so the register dialog comes back.
            waitFor { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        }
    }

    @Test
    fun registrationCheckerReadsReplies() {
        // The handler reads reply at request time, so each assignment below changes the next
        // answer; "fail" gets status 500.
        var reply = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pay-info") { ex ->
            ex.reply(reply.toByteArray(), if (reply == "fail") 500 else 200)
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        val app = RuntimeEnvironment.getApplication()
        fun ask(): AuthCheckResult = runBlocking { coroutineScope { with(RegistrationChecker(app)) { check() } } }
        try {
            AppSettings.sp.edit().putString("server_url", url).commit()
            setAndroidId("short")
            reply = "androidId:short,date:${iso(System.currentTimeMillis() + 86_400_000)},reply:ok"
            // With the id "short", even a reply naming it with a future date is expected to read
            // as NOT_REGISTERED.
            assertEquals(AuthCheckResult(AuthStatus.NOT_REGISTERED, androidId = "short"), ask())

            setAndroidId(LONG_ID)
            val future = iso(System.currentTimeMillis() + 86_400_000)
            reply = "androidId:$LONG_ID,date:$future,last_use_at:2024-01-02T12:00:00.000Z,reply:thanks\$2#3,first_use_enabled:1"
            // The reply text is kept whole, last_use_at is cut to its yyyy-MM-dd part, and
            // first_use_enabled 1 becomes true.
            assertEquals(AuthCheckResult(AuthStatus.VALID, future, LONG_ID, "thanks\$2#3", "2024-01-02", true), ask())

            val past = iso(System.currentTimeMillis() - 86_400_000)
            reply = "androidId:$LONG_ID,date:$past,reply:renew,first_use_enabled:0"
            // A past date gives EXPIRED; a missing last_use_at becomes "" and first_use_enabled 0
            // becomes false.
            assertEquals(AuthCheckResult(AuthStatus.EXPIRED, past, LONG_ID, "renew", "", false), ask())

            reply = "androidId:$LONG_ID,date:,reply:"
            // An empty date reads as not registered, even for the right id.
            assertEquals(AuthStatus.NOT_REGISTERED, ask().status)

            reply = "fail"
            val dead = ServerSocket(0).use { it.localPort }
            // The first server is a closed port and the second answers 500, so no server gives a
            // usable reply.
            AppSettings.sp.edit().putString("server_url", "http://127.0.0.1:$dead,$url").commit()
            assertEquals(AuthStatus.NETWORK_ERROR, ask().status)

            AppSettings.sp.edit().putString("server_url", "").commit()
            // With no server configured the check reports NETWORK_ERROR.
            assertEquals(AuthStatus.NETWORK_ERROR, ask().status)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refreshPermissionsRules() {
        setAndroidId(LONG_ID)
        var payInfo = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pay-info") { ex ->
            ex.reply(payInfo.toByteArray())
        }
        server.start()
        AppSettings.sp.edit().putString("server_url", "http://127.0.0.1:${server.address.port}").commit()
        val activity = startMain(started)
        val sp = AppSettings.sp
        // A fresh SourceStore over the activity's own preferences and files, so the assertions
        // below see what it writes.
        val store = SourceStore(activity, activity.viewModel.prefs, sp, activity.filesDir, activity.viewModel)
        fun refresh(r: AuthCheckResult?) = runBlocking { store.refreshPermissions(activity, r) }
        val now = System.currentTimeMillis()
        try {
            // Reply indices "$2#3" with an unexpired date: 3 supersedes 2, and the reply indices are cached.
            var r = refresh(AuthCheckResult(AuthStatus.VALID, iso(now + 86_400_000), LONG_ID, "ok\$2#3"))
            assertEquals(setOf(3), r.authorizedIndices)
            assertTrue(r.serverTimeValid && AppSettings.isPayValid)
            // Both reply indices are cached, not just the one that wins.
            assertEquals("2,3", sp.getString("server_authorized_indices", ""))

            // No dated answer: the cached indices hold while unexpired, else default source 1 only.
            sp.edit().putString("server_authorized_indices", "2").putLong("server_expire_time", now + 60_000).commit()
            r = refresh(AuthCheckResult(AuthStatus.NOT_REGISTERED, androidId = LONG_ID))
            assertEquals(setOf(2), r.authorizedIndices)
            sp.edit().putLong("server_expire_time", now - 60_000).commit()
            r = refresh(AuthCheckResult(AuthStatus.NOT_REGISTERED, androidId = LONG_ID))
            // Once server_expire_time has passed only the default source 1 remains, isPayValid
            // turns false and the permanent default flag for source 1 is set.
            assertEquals(setOf(1), r.authorizedIndices)
            assertFalse(AppSettings.isPayValid)
            assertTrue(sp.getBoolean("permanent_default_source_1", false))

            // Network error: the pay-info server is asked; a reply for another androidId is ignored.
            payInfo = "androidId:other,date:${iso(now + 86_400_000)},reply:\$2"
            // The reply names another androidId, so it is ignored and source 1 alone remains.
            assertEquals(setOf(1), refresh(AuthCheckResult(AuthStatus.NETWORK_ERROR)).authorizedIndices)
            payInfo = "androidId:$LONG_ID,date:${iso(now + 86_400_000)},reply:\$2"
            assertEquals(setOf(2), refresh(AuthCheckResult(AuthStatus.NETWORK_ERROR)).authorizedIndices)

            // Daily first use lets an expired reply count once a day.
            val expired = AuthCheckResult(AuthStatus.EXPIRED, iso(now - 86_400_000), LONG_ID, "x\$2", "2000-01-01", true)
            r = refresh(expired)
            // A lastUseDate before today, with first use enabled, lets the expired reply count,
            // and isPayValid turns true.
            assertTrue(r.isTodayFirstUse && AppSettings.isPayValid)
            assertEquals(setOf(2), r.authorizedIndices)
            // Today in the default time zone; a lastUseDate equal to it means the day's first use
            // is spent.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            r = refresh(expired.copy(lastUseDate = today))
            assertFalse(r.isTodayFirstUse || AppSettings.isPayValid)
            assertEquals(setOf(1), r.authorizedIndices)

            // With a user source of its own, source 1 is not added.
            activity.viewModel.prefs.edit().putString("url_u1", "http://127.0.0.1/u.m3u").commit()
            // A user source url_u1 exists, so the fallback to source 1 is skipped and no index is
            // authorized.
            assertEquals(emptySet<Int>(), refresh(expired.copy(lastUseDate = today)).authorizedIndices)
        } finally {
            server.stop(0)
        }
    }
}
