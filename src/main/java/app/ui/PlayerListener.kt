/*
 * Reacts to Media3 player events for the controller's fragment and current channel, keeping all
 * timing state on the controller. onIsPlayingChanged stamps playingSince when real playback
 * starts. onPlaybackStateChanged treats the 10 s after that as a grace period, then counts
 * buffering events in sliding windows to reload the stream or switch channels. onPlayerError picks
 * by error code between retrying the same source, advancing to the next source, moving to another
 * channel or marking the channel failed. lastSwitch is read by both the buffering and the error
 * paths to space out switches.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.data.ErrorKind
import app.data.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerListener(val controller: PlaybackController) : Player.Listener {

    /**
     * playingSince is set only when the player is READY and playWhenReady is true. Otherwise it
     * and the onPlayingSince callback both get 0, so observers can treat 0 as not playing.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val fragment = controller.fragment
        if (fragment.channel != null) {
            if (fragment.player.playbackState == Player.STATE_READY && fragment.player.playWhenReady) {
                controller.playingSince = System.currentTimeMillis()
                controller.onPlayingSince?.invoke(controller.playingSince)
            } else {
                controller.playingSince = 0
                controller.onPlayingSince?.invoke(0L)
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Nothing below runs when AppSettings.autoSwitch() is false, including the STATE_ENDED
        // switch.
        if (!AppSettings.autoSwitch()) return

        val fragment = controller.fragment
        val bufferingEvents = controller.bufferingEvents
        val channel = fragment.channel ?: return
        val currentTime = System.currentTimeMillis()

        // Grace period: state changes within 10 s of playingSince are ignored, and a READY inside
        // it pushes playingSince forward, extending the quiet time. With playingSince at 0 the
        // difference is the full epoch time, so this check never blocks.
        if (currentTime - controller.playingSince < 10000) {
            if (playbackState == Player.STATE_READY) {
                controller.playingSince = currentTime
            }
            return
        }

        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering events less than 500 ms apart count as one, so rapid state flapping
                // does not inflate the count.
                if (currentTime - controller.lastBufferingTime < 500) return
                // windowStart marks the first buffering since the last reset. It is cleared by a
                // READY after 2 s without buffering, and by ENDED.
                if (controller.windowStart == 0L) {
                    controller.windowStart = currentTime
                }
                controller.lastBufferingTime = currentTime
                bufferingEvents.add(currentTime)
                // The count is taken over the last 10 s before older entries are pruned. For
                // example, events at t-12 s, t-6 s, t-3 s and t give a count of 3, and then the
                // t-12 s entry is removed.
                controller.bufferingCount = bufferingEvents.count { it >= currentTime - 10000 }
                val windowDuration = currentTime - controller.windowStart
                bufferingEvents.removeAll { it < currentTime - 10000 }
                // Switch on 5 events within 10 s, or after 30 s of window, but at most once per 5
                // s. The switch also needs retries left and playback already past position 0.
                if ((controller.bufferingCount >= 5 || windowDuration >= 30000) && currentTime - controller.lastSwitch >= 5000) {
                    if (channel.retryCount() < channel.maxRetries() && fragment.player.currentPosition > 0) {
                        fragment.lifecycleScope.launch {
                            IoTaskCoroutine(channel, 6).invoke() // Streaming stuck buffering
                        }
                        controller.switchChannel(channel, false)
                        controller.lastSwitch = currentTime
                    }
                }
                // Not exclusive with the switch above, since a window of 30 s also meets this 20 s
                // test. The media source is rebuilt and re-prepared. windowStart restarts, so the
                // next reload waits another 20 s, and each reload uses one retry.
                if (windowDuration >= 20000 && channel.retryCount() < channel.maxRetries()) {
                    fragment.player.run {
                        stop()
                        clearMediaItems()
                        channel.createMediaSource(fragment.requireContext())?.let { newMediaSource ->
                            fragment.player.setMediaSource(newMediaSource)
                        }
                        prepare()
                        playWhenReady = true
                    }
                    controller.windowStart = currentTime
                    channel.setRetryCount(channel.retryCount() + 1)
                }
                // Reached for every counted buffering event, so play is requested again whether or
                // not a reload happened.
                fragment.player.playWhenReady = true
            }

            Player.STATE_READY -> {
                // READY clears buffering state only if 2 s have passed since the last buffering. A
                // quick BUFFERING-to-READY bounce keeps the window open, so repeated short stalls
                // still add up.
                if (currentTime - controller.lastBufferingTime >= 2000) {
                    controller.windowStart = 0
                    controller.bufferingCount = 0
                    bufferingEvents.clear()
                    controller.lastBufferingTime = 0
                }
            }
            Player.STATE_ENDED -> {
                // End of stream resets every tracker. Resetting playingSince to 0 means the grace
                // check cannot hold back later events.
                controller.windowStart = 0
                controller.bufferingCount = 0
                bufferingEvents.clear()
                controller.lastBufferingTime = 0
                controller.playingSince = 0

                fragment.lifecycleScope.launch {
                    IoTaskCoroutine(channel, 6).invoke() // Streaming disconnected
                }

                // No switch happens in picture-in-picture mode, but the disconnect is still
                // recorded.
                if (!fragment.isInPictureInPictureMode) {
                    controller.switchChannel(channel, true)
                    controller.lastSwitch = currentTime
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val fragment = controller.fragment
        val channel = fragment.channel ?: return
        // Runs before any branch, and the error task below is launched even when the WEBVIEW
        // filter returns early.
        channel.reset()
        fragment.lifecycleScope.launch {
            IoTaskCoroutine(channel, 6).invoke() // Playback error
        }
        // For WEBVIEW sources only network failures and timeouts reach the switch logic. Other
        // errors are only recorded in history.
        if (channel.source()?.playerType == SourceType.WEBVIEW && !listOf(
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ).contains(error.errorCode)) {
            return
        }

        when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> {
                val currentTime = System.currentTimeMillis()
                // Malformed manifests within 2 s of the previous one are ignored, so a burst
                // causes a single source change. lastErrorTime is updated only in this branch.
                if (currentTime - controller.lastErrorTime < 2000) {
                    return
                }
                channel.nextSource()
                channel.setFailed(true)
                controller.switchChannel(channel, true)
                controller.lastErrorTime = currentTime
                controller.lastSwitch = currentTime
            }

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> {
                // The first two occurrences retry the same source. Starting at 0, counts 1 and 2
                // retry, while count 3 moves to the next source and resets the counter to 0.
                channel.setRetryCount(channel.retryCount() + 1)
                if (channel.retryCount() <= 2) {
                    channel.setFailed(true)
                    controller.switchChannel(channel, true)
                    return
                }
                channel.nextSource()
                channel.setFailed(true)
                channel.setRetryCount(0)
                controller.switchChannel(channel, true)
            }

            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> {
                // DRM errors skip retrying and go straight to the next source.
                channel.nextSource()
                channel.setFailed(true)
                controller.switchChannel(channel, true)
            }

            else -> {
                val activityProvider = controller.activityProvider
                if (channel.retryCount() < channel.maxRetries()) {
                    // With an UNKNOWN error kind, the retry counter advances only if nextSource()
                    // returns true; any other kind always counts. The source may already have
                    // moved even if the 5 s guard then skips the switch.
                    val moveToNext =
                        if (channel.errorKind == ErrorKind.UNKNOWN) channel.nextSource() else true
                    channel.setFailed(true)
                    if (moveToNext) {
                        channel.setRetryCount(channel.retryCount() + 1)
                    }
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - controller.lastSwitch < 5000) {
                        return
                    }
                    controller.switchChannel(channel, true)
                } else {
                    // Retries are used up. With no playlist sources, either give up on this
                    // channel and switch back to it after 3 s, or move to the next channel in the
                    // view model's list. A null from findNext ends handling without touching
                    // lastSwitch.
                    if (AppSettings.playlistSources().isEmpty()) {
                        val canSwitchSource = channel.canSwitchSource()

                        if (!canSwitchSource) {
                            channel.markFailed()
                            channel.setFailed(true)
                            channel.setRetryCount(0)
                            activityProvider.invoke()?.onChannelFailed()
                            fragment.handler.postDelayed({
                                controller.switchChannel(channel, false)
                            }, 3000)
                        } else {
                            val newChannel = controller.viewModelProvider.invoke().channels.findNext(false) ?: return
                            newChannel.setFailed(false)
                            controller.viewModelProvider.invoke().channels.setCurrent(newChannel)
                            controller.switchChannel(newChannel, true)
                        }

                        controller.lastSwitch = System.currentTimeMillis()
                        return
                    }

                    // With playlist sources present, SourceTasks runs on the main dispatcher if
                    // the channel can switch source; otherwise the channel is marked failed. With
                    // autoSwitch off, nothing more happens.
                    if (AppSettings.autoSwitch()) {
                        if (channel.canSwitchSource()) {
                            fragment.lifecycleScope.launch(Dispatchers.Main) {
                                SourceTasks(0, controller).invoke(this)
                            }
                        } else {
                            channel.markFailed()
                            channel.setFailed(true)
                            channel.setRetryCount(0)
                            activityProvider.invoke()?.let { activity ->
                                activity.onChannelFailed()
                            }
                        }
                    }
                }
            }
        }
    }
}
