package com.solvono.yourtv.data

import app.data.ErrorKind
import app.data.PlaybackSource
import app.data.SourceType

/**
 * One channel as the playlist describes it. uris holds its playback sources; videoIndex picks the
 * one tried first. errorKind is the stream kind the player starts with.
 */
data class TV(
    var name: String = "",
    var title: String = "",
    var description: String? = null,
    var logo: String = "",
    var image: String? = null,
    var uris: List<PlaybackSource> = emptyList(),
    var videoIndex: Int = 0,
    var headers: Map<String, String>? = null,
    var group: String = "",
    var errorKind: ErrorKind = ErrorKind.UNKNOWN,
    var number: Int = -1,
    var child: List<TV> = emptyList(),
    var extras: Map<String, String>? = null,
    var note: String? = null,
    var origin: String? = null,
    var quality: String? = null,
    var format: String? = null,
    var id: Int = 0,
    var tag: String? = null,
) {
    /** The player kind of the source at videoIndex; IPTV when the channel has no source. */
    val sourceType: SourceType
        get() = uris.getOrNull(videoIndex)?.playerType ?: uris.firstOrNull()?.playerType ?: SourceType.IPTV
}
