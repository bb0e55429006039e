package app.ui

import androidx.media3.common.Player

/**
 * The player conditions PlayerOverlayController asks about, chosen by [mode]: 0 a player exists,
 * 1 the overlay is locked (picture-in-picture), 2 unused, 3 the stream can seek, 4 the stream is
 * live, 5 the seek bar may take focus (not on touchscreen phones).
 */
class ValueProvider(@JvmField val target: PlayerFragment, private val mode: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        val player = target.currentPlayer()
        return when (mode) {
            0 -> player != null
            1 -> target.isAdded && target.isInPictureInPictureMode
            3 -> player?.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) ?: false
            4 -> player?.isCurrentMediaItemLive ?: false
            5 -> target.isAdded && !target.isTouchscreenPhone
            else -> false
        }
    }
}
