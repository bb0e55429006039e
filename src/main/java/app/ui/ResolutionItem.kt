package app.ui

/**
 * One row of the per-channel source list: source number [sourceNumber] (index + 1), its probed
 * [resolution], [startupMs] the startup time in ms (negative when the probe failed), [stable]
 * whether it is a stable source, and whether it is playing.
 */
data class ResolutionItem(
    val sourceNumber: Int,
    val channelName: String,
    val resolution: String,
    val startupMs: Int,
    val stable: Boolean,
    val isPlaying: Boolean
)
