package app.model

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.data.EpgProgramme
import app.data.ErrorKind
import app.data.PlaybackSource
import app.data.SourceType
import com.solvono.yourtv.data.TV
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A channel as the player uses it: the TV it wraps, which of its sources is playing, and the
 * retry and failure state of that playback.
 */
class Channel(val tv: TV) {
    /** Index into tv.uris of the source being played. */
    var videoIndex: Int = clamp(tv.videoIndex)
        private set

    val sourceIndex: Int get() = videoIndex

    val videoUrl: String? get() = source()?.url

    /** The stream kind the media source is built for. */
    var errorKind: ErrorKind = tv.errorKind

    /** Whether this channel is one of the saved stable sources. */
    val isStable = AtomicBoolean(false)

    val epgModel = EpgModel()

    private var retries = 0
    private var failed = false

    private fun clamp(i: Int) = if (tv.uris.isEmpty()) 0 else i.coerceIn(0, tv.uris.size - 1)

    fun source(): PlaybackSource? = tv.uris.getOrNull(videoIndex)

    /** Starts playback state afresh at the channel's own first source. */
    fun prepare() {
        videoIndex = clamp(tv.videoIndex)
        retries = 0
        failed = false
        reset()
    }

    fun selectSource(index: Int) {
        videoIndex = clamp(index)
    }

    /** Moves to the next source; false when the channel has no other source or wrapped around. */
    fun nextSource(): Boolean {
        if (tv.uris.size <= 1) return false
        videoIndex = (videoIndex + 1) % tv.uris.size
        return videoIndex != 0
    }

    fun canSwitchSource(): Boolean = tv.uris.size > 1

    /** Back to the stream kind the channel declares. */
    fun reset() {
        errorKind = tv.errorKind
    }

    fun retryCount(): Int = retries

    fun setRetryCount(count: Int) {
        retries = count
    }

    fun maxRetries(): Int = MAX_RETRIES

    fun setFailed(failed: Boolean) {
        this.failed = failed
    }

    /** The whole channel failed: it no longer counts as a stable source. */
    fun markFailed() {
        failed = true
        isStable.set(false)
    }

    /** A media source for the current URL, sending the channel's headers; null for web sources. */
    fun createMediaSource(context: Context): MediaSource? {
        val src = source() ?: return null
        if (src.playerType == SourceType.WEBVIEW) return null
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        tv.headers?.let { headers ->
            headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.let { http.setUserAgent(it.value) }
            http.setDefaultRequestProperties(headers)
        }
        val dataSource = DefaultDataSource.Factory(context, http)
        val item = MediaItem.fromUri(src.url)
        return when (errorKind) {
            ErrorKind.PROGRESSIVE -> ProgressiveMediaSource.Factory(dataSource).createMediaSource(item)
            // HLS needs a media3 module that this build cannot have: such a stream then fails in the player
            else -> runCatching { DefaultMediaSourceFactory(dataSource).createMediaSource(item) }
                .getOrElse { ProgressiveMediaSource.Factory(dataSource).createMediaSource(item) }
        }
    }

    /** The programmes of this channel; setEpg may be called from any thread. */
    class EpgModel : MutableLiveData<List<EpgProgramme>>() {
        fun setEpg(epg: List<EpgProgramme>) = postValue(epg)
    }

    companion object {
        const val MAX_RETRIES = 3
    }
}
