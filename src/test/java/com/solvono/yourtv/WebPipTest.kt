package com.solvono.yourtv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Rational
import android.view.View
import app.ui.AppSettings
import app.ui.WebFragment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** Records the aspect ratio the activity enters picture-in-picture with. */
@Implements(Activity::class)
class PipRatioShadow : ShadowActivity() {
    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        // Stored before delegating, so the value the test reads is exactly what the activity
        // passed in.
        ratio = params.aspectRatio
        return super.enterPictureInPictureMode(params)
    }

    companion object {
        /**
         * Static, so the test can read it without reaching the shadow instance; nothing shown
         * clears it between tests.
         */
        var ratio: Rational? = null
    }
}

/** On a touch phone: a web channel, picture-in-picture when the user leaves, and the hidden system bars. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi", shadows = [PipRatioShadow::class])
class WebPipTest {
    /**
     * Port 0 lets the system pick a free port, which serve() reads back; JUnit builds a new test
     * instance, and so a new server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private var controller: ActivityController<MainActivity>? = null
    private lateinit var base: String

    @Before
    fun start() {
        // serve() starts the server before base has a value; its handler reads base only when a
        // request arrives, and by then it is set.
        base = "http://127.0.0.1:${serve()}"
        resetSharedState()
        // commit() writes synchronously, so the URL is stored before any activity reads settings.
        AppSettings.sp.edit().putString("server_url", base).commit()
    }

    @After
    fun stop() {
        // Null-safe because a test can fail before it builds the activity.
        controller?.pause()?.stop()?.destroy()
        server.stop(0)
        // The premium flag is global; clearing it keeps later tests from starting with premium.
        AppSettings.isPayValid = false
    }

    @Test
    fun webChannelPlaysInWebViewAndEntersPipOnlyWithPremium() {
        // The alternative engine (X5), chosen and ready once the stand-in's start has told otherwise: it reports the video's size.
        shadowOf(Looper.getMainLooper()).idle()
        YourTVApplication.instance.x5Ready = true
        AppSettings.sp.edit().putString("source_url", "$base/list.m3u").putBoolean("webview_type", true).commit()
        // Set before buildActivity so the activity starts on a device that reports a touchscreen.
        shadowOf(YourTVApplication.instance.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { this.controller = it }
        val activity = controller.get()
        val player = activity.playerFragment
        // The playlist and page come over real HTTP, so this polls, sleeping 50 ms and idling the
        // looper each round, for up to 10 s.
        waitFor("web page shown") { player.childFragmentManager.findFragmentById(R.id.web_view) is WebFragment }
        val web = player.childFragmentManager.findFragmentById(R.id.web_view) as WebFragment
        val page = shadowOf(web.webView)
        assertEquals("$base/page.html", page.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_view)!!.visibility)
        // A page still loading after 15 s is loaded again; this time it finishes.
        page.performSuccessfulPageLoadClientCallbacks()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // isReady together with the play script shows that the second load finished.
        assertTrue(web.isReady && page.lastEvaluatedJavascript.contains("video.play()"))

        // Home key without premium: a toast, no PiP.
        controller.userLeaving()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isInPictureInPictureMode)
        assertEquals(activity.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast())

        // With premium: PiP at the ratio the page reports for its video.
        AppSettings.isPayValid = true
        controller.userLeaving()
        // Answering the last evaluated script's callback supplies the size; "640,480" is the JSON
        // string the page would return.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"640,480\"")
        assertTrue(activity.isInPictureInPictureMode)
        // Android's Rational reduces its fraction, so 640/480 compares equal to 4/3.
        assertEquals(Rational(4, 3), PipRatioShadow.ratio)
    }

    @Test
    fun systemBarsHiddenAgainAfterShowing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { this.controller = it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // systemUiVisibility and its change dispatch are deprecated APIs.
        @Suppress("DEPRECATION")
        run {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            // Dispatching the change tells the activity that the bars are shown again.
            decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // After 4 s fullscreen is still off, and after 5 s it is on, so the bars are hidden
            // again between 4 and 5 s after showing.
            assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNotEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun serve(): Int {
        // One handler for every path; base is read at request time to build the page link.
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/list.m3u" -> "#EXTM3U\n#EXTINF:-1 group-title=\"G\",Web\nwebview://$base/page.html\n"
                "/page.html" -> "<html><body><video src=\"v.mp4\"></video></body></html>"
                else -> null
            }?.toByteArray()
            // Unknown paths give a null body, which reply turns into a bodyless 404.
            ex.reply(body)
        }
        server.start()
        return server.address.port
    }
}
