/*
 * Puts the player screen into Android picture-in-picture and restores it afterwards. enterPip
 * checks API level, touchscreen phone and premium status, cancels the overlay and controller hide
 * timers, then works out an aspect ratio. For web sources it asks the page for its video or iframe
 * size through JavaScript; otherwise it uses the player's video size, limited to between 100:239
 * and 239:100. enter requests PiP mode and, only if that succeeds, lays the web view or player
 * view out full size, registers it with the fragment and resumes playback. onResume restores
 * pinning, UI and auto-hide, and re-injects playback script for web sources after a delay.
 */
package app.ui

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import app.data.SourceType
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.PlayerBinding
import com.tencent.smtt.sdk.WebView

class PipController(
    private val activity: MainActivity,
    @JvmField val playerFragment: PlayerFragment,
    private val binding: PlayerBinding
) {
    /**
     * Main-looper handler shared by the delayed web resume in enter and the delayed script
     * injection in onResume.
     */
    private val pipHandler = Handler(Looper.getMainLooper())
    /**
     * Looks the web fragment up only when it runs, so it acts on whatever fragment is attached
     * then, and does nothing if none is.
     */
    private val preparePipRunnable = Runnable {
        val webFragment = playerFragment.childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
        webFragment?.resumePlayback()
    }

    fun enterPip() {
        // PictureInPictureParams and entering PiP with params need API 26, so older devices return
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!playerFragment.isTouchscreenPhone) return
        // Users without premium get a long toast instead, and PiP is not entered.
        if (!AppSettings.isPremium()) {
            android.widget.Toast.makeText(activity, com.solvono.yourtv.R.string.premium_required, android.widget.Toast.LENGTH_LONG).show()
            return
        }
        // Removing pending hide callbacks keeps them from firing while the screen shrinks to the
        // small window.
        playerFragment.playbackController.apply {
            handler.removeCallbacks(hideRunnable)
        }
        playerFragment.playerOverlay.apply {
            handler.removeCallbacks(progressUpdater)
            handler.removeCallbacks(hideRunnable)
            hideOverlay()
        }
        // With no channel the ratio falls back to 16:9.
        val aspectRatio = playerFragment.channel?.let { ch ->
            when (ch.tv.sourceType) {
                SourceType.WEBVIEW -> {
                    var width = 16
                    var height = 9
                    val webFragment = playerFragment.childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
                    // Only the Tencent WebView is queried; any other view type skips the query and
                    // uses 16:9.
                    if (webFragment?.webView is WebView) {
                        // On success the callback itself calls enter, and this return leaves
                        // enterPip so enter is not called a second time. An exception falls
                        // through to the 16:9 default instead.
                        try {
                            (webFragment?.webView as? WebView)?.evaluateJavascript(
                                """
                                (() => {
                                    const video = document.querySelector('video');
                                    if (video && video.videoWidth > 0 && video.videoHeight > 0) {
                                        return video.videoWidth + ',' + video.videoHeight;
                                    }
                                    const iframe = document.querySelector('iframe');
                                    if (iframe && iframe.offsetWidth > 0 && iframe.offsetHeight > 0) {
                                        return iframe.offsetWidth + ',' + iframe.offsetHeight;
                                    }
                                    return '16,9';
                                })();
                                """.trimIndent(),
                                object : com.tencent.smtt.sdk.ValueCallback<String> {
                                    override fun onReceiveValue(value: String?) {
                                        // Quotes are stripped before splitting, so a quoted
                                        // "1280,720" gives 1280 and 720. A part that is not a
                                        // number keeps the 16 or 9 default for that side.
                                        if (!value.isNullOrEmpty() && value != "null") {
                                            val cleanValue = value.replace("\"", "")
                                            val parts = cleanValue.split(",")
                                            if (parts.size == 2) {
                                                val w = parts[0].toIntOrNull() ?: width
                                                val h = parts[1].toIntOrNull() ?: height
                                                width = w
                                                height = h
                                            }
                                        }
                                        // coerceAtLeast(1) keeps zero or negative sizes out of the
                                        // Rational.
                                        enter(Rational(width.coerceAtLeast(1), height.coerceAtLeast(1)))
                                    }
                                }
                            )
                            return
                        } catch (e: Exception) {
                        }
                    }
                    Rational(width, height)
                }
                else -> {
                    // Width and height stay 0 until the player knows the video size, which selects
                    // the 16:9 fallback.
                    val videoSize = playerFragment.player.videoSize
                    val videoWidth = videoSize.width
                    val videoHeight = videoSize.height
                    if (videoWidth > 0 && videoHeight > 0) {
                        val ratio = videoWidth.toFloat() / videoHeight.toFloat()
                        // Android accepts PiP ratios only up to 2.39:1 either way. For example,
                        // 3840x1080 (3.56) becomes 239:100, while 1920x1080 (1.78) is kept as is.
                        when {
                            ratio > 2.39f -> Rational(239, 100)
                            ratio < 1f / 2.39f -> Rational(100, 239)
                            else -> Rational(videoSize.width, videoSize.height)
                        }
                    } else {
                        Rational(16, 9)
                    }
                }
            }
        } ?: Rational(16, 9)
        enter(aspectRatio)
    }

    private fun enter(aspectRatio: Rational) {
        val params = PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()
        // If the activity cannot enter PiP, it returns here and the layout is left untouched.
        try {
            activity.enterPictureInPictureMode(params)
        } catch (e: IllegalStateException) {
            return
        }
        // Web sources show the web view at full size and hide the player view.
        if (playerFragment.channel?.tv?.sourceType == SourceType.WEBVIEW) {
            binding.webView.apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.VISIBLE
            }
            binding.playerView.visibility = View.GONE
            // Resets page zoom and scale on either WebView type so the page fits the small window.
            run {
                val webFragment = playerFragment.childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
                webFragment?.webView?.let { 
                    if (it is WebView) {
                        it.evaluateJavascript(
                            """
                            document.body.style.zoom = '100%';
                            document.body.style.transform = 'scale(1)';
                            """.trimIndent(),
                            null
                        )
                    } else if (it is android.webkit.WebView) {
                        it.evaluateJavascript(
                            """
                            document.body.style.zoom = '100%';
                            document.body.style.transform = 'scale(1)';
                            """.trimIndent(),
                            null
                        )
                    }
                }
            }
            binding.webView.requestLayout()
            playerFragment.registerPipView(binding.webView, "PiP WebView")
            val webFragment = playerFragment.childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
            if (webFragment != null) {
                // A fragment that is not ready yet gets one retry after 1 s through
                // preparePipRunnable.
                if (webFragment.isReady) {
                    webFragment.resumePlayback()
                } else {
                    pipHandler.postDelayed(preparePipRunnable, 1000L)
                }
            }
        } else {
            // Native playback fits the video without cropping and hides the controller, since
            // there is no room for controls.
            binding.playerView.apply {
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                useController = false
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER }
            }
            playerFragment.player.playWhenReady = true
            playerFragment.registerPipView(binding.playerView, "PiP PlayerView")
        }
        // Runs for both source types: unpins the fragment, hides the icon and volume views, and
        // clears focus.
        playerFragment.setPinned(false)
        binding.icon.visibility = View.GONE
        binding.volume.visibility = View.GONE
        binding.playerView.clearFocus()
    }

    fun onResume() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Pinning comes back only on touchscreen phones with the PiP setting enabled.
        playerFragment.setPinned(playerFragment.isTouchscreenPhone && AppSettings.isPipEnabled())
        playerFragment.refreshUi()
        playerFragment.playbackController.apply {
            // Auto-hide is rescheduled only when it is enabled and the controller has items.
            if (AppSettings.isAutoHideEnabled() && items.isNotEmpty()) {
                handler.postDelayed(hideRunnable, hideDelay)
            }
        }

        val ch = playerFragment.channel
        if (ch != null && ch.tv.sourceType == SourceType.WEBVIEW) {
            // Injection waits 600 ms and looks the fragment up when it runs, skipping the call if
            // none is attached.
            pipHandler.postDelayed({
                val webFragment = playerFragment.childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
                if (webFragment != null) {
                    webFragment.injectPlaybackJs()
                }
            }, 600L)
        }
    }
}
