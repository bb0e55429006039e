package app.ui

import androidx.media3.common.Player

/** Screen state for PlayerOverlayController: 0 the player is shown, 1 the player is ready. */
class StateProvider(private val target: PlayerFragment, private val mode: Int) : () -> Boolean {
    override fun invoke(): Boolean = when (mode) {
        0 -> target.isVisible
        else -> target.currentPlayer()?.playbackState == Player.STATE_READY
    }
}
