/*
 * Drives MainActivity under Robolectric on a television-sized landscape screen. Each test opens
 * the settings panel with remote keys, flips switches, and checks what changes in AppSettings, the
 * player, the menu and the boot receiver. Every test goes through openPanel, which builds the
 * activity, runs an optional hook before the panel opens, then sends Back and Menu. key and
 * answerDialog supply input and call idle afterwards. AppSettings.isPayValid is a shared static
 * flag, so start and stop reset it to false around each test. Premium state decides whether paid
 * buttons are dimmed to 0.5 alpha, and whether premium switches act or only show a toast.
 */
package com.solvono.yourtv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.media3.ui.AspectRatioFrameLayout
import app.ui.AppSettings
import app.ui.AuthCheckResult
import app.ui.AuthStatus
import app.ui.LONG_ID
import app.ui.NetworkUtils
import app.ui.PayStatusUpdate
import app.ui.iso
import app.ui.setAndroidId
import com.solvono.yourtv.databinding.ChannelBinding
import com.solvono.yourtv.databinding.SettingMytv1Binding
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsPanelTest {
    /**
     * Set only by openPanel; stop checks isInitialized, so a test that fails before building the
     * activity does not throw again on teardown.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Sets a server_url system property to a loopback address before each test. The
        // paid-answer test instead stores its own server_url in shared preferences.
        System.setProperty("server_url", "http://127.0.0.1:9")
        // The flag is global, so a value left by an earlier test would carry into the next; tests
        // start without premium unless they grant it.
        AppSettings.isPayValid = false
    }

    @After
    fun stop() {
        AppSettings.isPayValid = false
        // Runs pause, stop, destroy in lifecycle order so each activity is torn down before the
        // next test builds a new one.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }


    /**
     * Sends a full press, down then up, as the remote would, then calls idle so work posted by the
     * key has run before the next assertion.
     */
    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Starts the app, runs [atStart], and opens the settings panel from the remote (Back closes the menu, Menu opens the panel). */
    private fun openPanel(atStart: () -> Unit = {}): SettingMytv1Binding {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        atStart()
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_MENU)
        assertTrue(activity.settingFragment.isVisible)
        // Non-null while the fragment's view exists; the isVisible check above shows it has been
        // created.
        return activity.settingFragment.binding!!
    }

    /**
     * Depth-first search of the view tree for the first EditText, so the dialog's input is found
     * however its layout nests it; null when the tree has none.
     */
    private fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /** Types [text] into the latest password dialog and presses its positive button. */
    private fun answerDialog(text: String) {
        // Only the most recent dialog is answered, so each call must directly follow the action
        // that opened the dialog it means to answer.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        edit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun channelReversalSwitchFlipsChannelDown() {
        val b = openPanel()
        // Three channels A, B and C are loaded straight into the view model.
        activity.viewModel.loadSource("#EXTM3U\n#EXTINF:-1,A\nhttp://127.0.0.1:9/a\n#EXTINF:-1,B\nhttp://127.0.0.1:9/b\n#EXTINF:-1,C\nhttp://127.0.0.1:9/c\n", null, "", "t")
        idle()
        val channels = activity.viewModel.channels
        // Selecting B (index 1) puts the current channel in the middle, so a step in either
        // direction is visible.
        activity.viewModel.selectChannel(channels[1])
        b.switchChannelReversal.performClick()
        assertTrue(AppSettings.channelReversal())
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.settingFragment.isVisible)
        // With reversal on, Down from B lands on A (index 0). After reversal is turned off below,
        // the same key from A goes to B, which shows the direction flipped.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channels[0], activity.viewModel.currentChannel.value)
        // Menu reopens the panel so the switch can be turned back off.
        key(KeyEvent.KEYCODE_MENU)
        b.switchChannelReversal.performClick()
        assertFalse(AppSettings.channelReversal())
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channels[1], activity.viewModel.currentChannel.value)
    }

    @Test
    fun premiumSwitchAndDimmingFollowPayState() {
        // Premium is granted before the activity starts, so the panel opens with its paid controls
        // available.
        AppSettings.isPayValid = true
        val b = openPanel()
        // Reads the stored value instead of assuming a default, so the test holds whichever way
        // the setting starts.
        val before = AppSettings.isDefaultEnabled()
        b.switchConfigAutoLoad.performClick()
        assertEquals(!before, AppSettings.isDefaultEnabled())
        // Full alpha marks a paid button as usable while premium is valid.
        assertEquals(1.0f, b.clear.alpha)
        // The licence answer takes premium away: the panel dims its paid buttons and locks the switch again.
        runBlocking { PayStatusUpdate(activity, AuthCheckResult(AuthStatus.NOT_REGISTERED)).run() }
        assertFalse(AppSettings.isPayValid)
        listOf(b.confirmConfig, b.clear, b.appreciate).forEach { assertEquals(0.5f, it.alpha) }
        // Counts toasts so far. The locked switch must add exactly one toast, and both its checked
        // state and the stored setting must stay at !before.
        val toasts = ShadowToast.shownToastCount()
        b.switchConfigAutoLoad.performClick()
        assertEquals(!before, b.switchConfigAutoLoad.isChecked)
        assertEquals(!before, AppSettings.isDefaultEnabled())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun powerPasswordAndSettingsPassword() {
        val b = openPanel()
        // start cleared premium, so the paid buttons open dimmed.
        listOf(b.confirmConfig, b.clear, b.appreciate).forEach { assertEquals(0.5f, it.alpha) }
        b.switchPowerPassword.performClick()
        // Surrounding spaces are trimmed, so " 1234 " is stored as "1234" and the switch turns on.
        answerDialog(" 1234 ")
        assertEquals("1234", AppSettings.powerPassword())
        assertTrue(b.switchPowerPassword.isChecked)
        // Turning the switch off clears the password without showing a dialog.
        b.switchPowerPassword.performClick()
        assertEquals("", AppSettings.powerPassword())
        b.switchPowerPassword.performClick()
        // A blank entry trims to empty, so no password is set, the switch falls back to off and a
        // cancel toast is shown.
        answerDialog("   ")
        assertEquals("", AppSettings.powerPassword())
        assertFalse(b.switchPowerPassword.isChecked)
        assertEquals(activity.getString(R.string.power_password_cancel_set), ShadowToast.getTextOfLatestToast())
        // The settings password is asked before the panel opens.
        b.switchRequireSettingPassword.performClick()
        // Sets the settings password to 42; Back closes the panel and Menu then asks for the
        // password before reopening it.
        answerDialog("42")
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_MENU)
        // A wrong answer (41) leaves the panel closed; the next Menu asks again, and 42 opens it.
        answerDialog("41")
        assertFalse(activity.settingFragment.isVisible)
        key(KeyEvent.KEYCODE_MENU)
        answerDialog("42")
        assertTrue(activity.settingFragment.isVisible)
        // Turning the switch off clears the stored settings password.
        b.switchRequireSettingPassword.performClick()
        assertEquals("", AppSettings.settingPassword())
    }

    @Test
    fun startPasswordPaidAnswerAndSwitchesAct() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers /pay-info with a text reply naming LONG_ID and a date one day after now.
        server.createContext("/pay-info") { it.reply("androidId:$LONG_ID,date:${iso(System.currentTimeMillis() + 86_400_000)},reply:ok".toByteArray()) }
        server.start()
        // Makes the device id the same LONG_ID that the server reply names.
        setAndroidId(LONG_ID)
        // commit writes synchronously, so the server URL and a start password of 12 are stored
        // before the activity reads them at startup.
        AppSettings.sp.edit().putString("server_url", "http://127.0.0.1:${server.address.port}").putString("power_password", "12").commit()
        val b = openPanel {
            // The start password comes first, asked again after a wrong one; the paid answer finds the settings never opened.
            answerDialog("1")
            assertEquals(activity.getString(R.string.power_password_wrong_retry), ShadowToast.getTextOfLatestToast())
            answerDialog("12")
            // Blocks until the pay cache records a valid payment, so the panel opened after this
            // hook returns already sees premium.
            waitFor { activity.getSharedPreferences("PayCache", 0).getBoolean("pay_valid_flag", false) }
        }
        // The server is no longer needed once the pay flag is cached.
        server.stop(0)
        listOf(b.confirmConfig, b.clear, b.appreciate).forEach { assertEquals(1.0f, it.alpha) }
        b.switchDisplaySeconds.performClick()
        b.switchFullScreenMode.performClick()
        // Full-screen mode switches the player view to fill resizing.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, activity.playerFragment.binding!!.playerView.resizeMode)
        b.switchCompactMenu.performClick()
        // Compact menu narrows the group column to four fifths of its normal width, using integer
        // division; for example, a width of 300 becomes 240.
        assertEquals(activity.menuFragment.groupWidth * 4 / 5, activity.menuFragment.binding!!.group.layoutParams.width)
        b.switchEnableWebviewType.performClick()
        assertFalse(b.switchWebviewType.isEnabled)
        val app = RuntimeEnvironment.getApplication()
        // With boot startup still off, a boot broadcast starts no activity; after the switch is
        // turned on, the same broadcast launches MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        b.switchBootStartup.performClick()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Number keys type a channel number over the clock (with seconds); the pause plays that channel, an unknown number nothing.
        activity.viewModel.loadSource("#EXTM3U\n#EXTINF:-1,A\nhttp://127.0.0.1:9/a\n#EXTINF:-1,B\nhttp://127.0.0.1:9/b\n", null, "", "t")
        key(KeyEvent.KEYCODE_BACK)
        // Each digit is a separate entry because a 2 s pause follows it. Key 2 selects the second
        // channel, B (index 1). Key 9 matches no channel, so B stays current.
        for (digit in listOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9)) {
            key(digit)
            val overlay = ChannelBinding.bind(activity.channelFragment.requireView())
            // Subtracting KEYCODE_0 gives the digit because the digit key codes are consecutive;
            // for example, KEYCODE_2 gives 2.
            assertEquals((digit - KeyEvent.KEYCODE_0).toString(), overlay.content.text.toString())
            // The clock shows seconds because switchDisplaySeconds was turned on earlier in this
            // test.
            assertTrue(overlay.time.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(activity.viewModel.channels[1], activity.viewModel.currentChannel.value)
        }
    }

    @Test
    fun remoteSettingsShowsAddress() {
        val b = openPanel()
        b.remoteSettings.performClick()
        idle()
        assertTrue(activity.modalFragment.isVisible)
        // The modal shows the activity's web server address: the device's local IP on port 34567.
        assertEquals("http://" + NetworkUtils.getLocalIpAddress() + ":34567", activity.modalFragment.text)
    }
}
