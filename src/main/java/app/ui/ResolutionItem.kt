package app.ui

/**
 * One row of the per-channel source list: source number [groupId] (index + 1), its probed
 * [resolution], [videoCodec] the startup time in ms (negative when the probe failed), [hasMore]
 * whether it is a stable source, and whether it is playing.
 */
data class ResolutionItem(
    val groupId: Int,
    val channelName: String,
    val resolution: String,
    val videoCodec: Int,
    val hasMore: Boolean,
    val isPlaying: Boolean
)
