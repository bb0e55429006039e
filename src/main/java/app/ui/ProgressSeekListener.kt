package app.ui

import android.widget.SeekBar
import androidx.media3.common.C

/**
 * Seeks the player from the seek bar (per mille of the duration; for live streams of the 2-hour
 * offset window) and keeps the overlay up while it is used.
 */
class ProgressSeekListener(private val controller: PlayerOverlayController) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // D-pad changes come without start/stop tracking: they seek at once.
        if (fromUser && !controller.seeking) {
            seekTo(progress)
            controller.resetHideTimer()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        controller.seeking = true
        controller.handler.removeCallbacks(controller.hideRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        controller.seeking = false
        seekTo(seekBar.progress)
        controller.resetHideTimer()
    }

    private fun seekTo(progress: Int) {
        val player = controller.playerHolder.target.currentPlayer() ?: return
        val dur = player.duration
        if (dur == C.TIME_UNSET) {
            val offset = progress * 2 * 60 * 60 * 1000L / 1000
            player.seekTo((player.currentPosition + player.currentLiveOffset - offset).coerceAtLeast(0))
        } else if (dur > 0) {
            player.seekTo(progress * dur / 1000)
        }
    }
}
