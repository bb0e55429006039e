/*
 * Reacts to player analytics events, and only the playing-state change does any work; every other
 * callback here is an empty override. When playback starts or stops, it either tears down the
 * overlay for non-IPTV channels or shows it and starts its progress updater for IPTV ones. It then
 * stamps the controller's last playback time. It reads the channel, overlay, player and controller
 * from the PlayerFragment it is built with, and writes back into them.
 */
package app.ui

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.data.SourceType

// Runs the overlay updates only for IPTV sources and records playback time for the watchdog.
class PlaybackAnalyticsListener(val playerFragment: PlayerFragment) : AnalyticsListener {
    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        // A null channel or tv gives a null source type, which counts as non-IPTV and takes the
        // teardown branch.
        val sourceType = playerFragment.channel?.tv?.sourceType
        if (sourceType != SourceType.IPTV) {
            val overlay = playerFragment.playerOverlay
            val handler = overlay.handler
            // Both callbacks are removed before hiding, so a pending progress tick or delayed hide
            // does not run against the hidden overlay.
            handler.removeCallbacks(overlay.progressUpdater)
            handler.removeCallbacks(overlay.hideRunnable)
            overlay.hideOverlay()
        } else if (isPlaying && playerFragment.player.playbackState == Player.STATE_READY) {
            val overlay = playerFragment.playerOverlay
            // When canShowOverlay is false, nothing is shown and no progress update is posted.
            if (overlay.canShowOverlay()) {
                if (!overlay.overlayShown) {
                    overlay.showOverlay()
                }
                // The updater is posted on every resume, even when the overlay was already
                // visible.
                overlay.handler.post(overlay.progressUpdater)
            }
        }
        // This check sits apart from the source branch, so the time is recorded for every source
        // type whenever playback is ready and playing.
        if (isPlaying && playerFragment.player.playbackState == Player.STATE_READY) {
            playerFragment.playbackController.lastPlaybackTime = System.currentTimeMillis()
        }
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
    }
}
