package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import app.model.Channel
import com.solvono.yourtv.MainActivity

/**
 * The player's playback state for PlayerListener (wall-clock times in ms), the channel switch, and
 * the auto-hide of the transient views (channel logo) in [items].
 */
class PlaybackController(
    @JvmField val fragment: PlayerFragment,
    val activityProvider: () -> MainActivity?,
    val viewModelProvider: () -> PlaylistViewModel
) {
    var playingSince = 0L
    var lastBufferingTime = 0L
    var windowStart = 0L
    var lastSwitch = 0L
    var lastErrorTime = 0L
    /** Set by PlaybackAnalyticsListener while the player is playing. */
    var lastPlaybackTime = 0L
    var bufferingCount = 0
    val bufferingEvents = mutableListOf<Long>()
    /** Called with playingSince when playback starts (0 when it stops). */
    var onPlayingSince: ((Long) -> Unit)? = null

    val handler = Handler(Looper.getMainLooper())
    val items = mutableListOf<View>()
    val hideDelay = 5000L
    val hideRunnable = Runnable {
        items.forEach { it.visibility = View.GONE }
        items.clear()
    }

    /** Shows [view] until the auto-hide runs. */
    fun show(view: View) {
        view.visibility = View.VISIBLE
        if (!items.contains(view)) items.add(view)
        handler.removeCallbacks(hideRunnable)
        if (AppSettings.isAutoHideEnabled()) handler.postDelayed(hideRunnable, hideDelay)
    }

    /** Plays [channel]; without [keepSource] it first moves to the channel's next source. */
    fun switchChannel(channel: Channel, keepSource: Boolean) {
        if (!keepSource) channel.nextSource()
        fragment.play(channel)
    }
}
