/*
 * Drives the seek-bar overlay of a player screen: it shows and fades the progress, audio and
 * subtitle rows, and fills the seek bar and time labels from the current player. It also hides
 * everything after a timeout. showOverlay checks canShowOverlay, fades the rows in, sets focus,
 * and posts the hide runnable and progressUpdater on a main-looper Handler. resetHideTimer
 * restarts that countdown and hideOverlay cancels it. overlayShown guards against repeated show
 * and hide work, and updateProgress does nothing while seeking is true.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.media3.common.C

import com.solvono.yourtv.databinding.PlayerBinding

class PlayerOverlayController(
    @JvmField val binding: PlayerBinding,
    val playerHolder: ValueProvider,
    val controlsVisible: StateProvider,
    val playerReady: StateProvider,
    val locked: ValueProvider,
    ignoredProvider: ValueProvider,
    val canSeek: ValueProvider,
    val liveMode: ValueProvider,
    val canFocusSeekBar: ValueProvider,
    @JvmField val playerFragment: PlayerFragment
) {
    /**
     * The handler runs on the main looper, so the runnables it posts may touch views.
     */
    val handler = Handler(Looper.getMainLooper())
    val tickMs = 1000L
    val hideDelayMs = 15000L
    val skipMs = 10000L

    @JvmField var overlayShown = false
    @JvmField var seeking = false
    @JvmField var pinned = false
    val progressUpdater = ProgressUpdater(this)
    @JvmField val overlayAction = OverlayAction(this)
    val hideRunnable = Runnable { hideOverlay() }

    fun updateProgress() {
        if (seeking || !canSeek.invoke()) return
        
        val player = playerHolder.target.currentPlayer() ?: return
        val dur = player.duration
        
        // duration 未知时按直播处理
        if (dur == C.TIME_UNSET) {
            val offset = player.currentLiveOffset
            if (offset > 0) {
                // 直播流，显示负偏移量
                // The live offset is scaled against a 2-hour window: 30 min (1 800 000 ms) gives
                // 250 of 1000, and offsets past 2 h pin at 1000.
                val maxLiveOffset = 2 * 60 * 60 * 1000L
                
                // A live offset of 90 000 ms shows as "-01:30" against a total of "LIVE", while
                // the secondary bar stays full at 1000.
                binding.currentTime.text = "-${formatTime(offset)}"
                binding.totalTime.text = "LIVE"
                
                val progress = ((offset.toDouble() / maxLiveOffset) * 1000).toInt()
                binding.seekBar.progress = progress.coerceAtMost(1000)
                binding.seekBar.secondaryProgress = 1000
                binding.seekBar.isEnabled = true
            } else {
                // 无直播偏移量：显示 LIVE 并禁用进度条
                binding.currentTime.text = "LIVE"
                binding.totalTime.text = "LIVE"
                binding.seekBar.progress = 0
                binding.seekBar.isEnabled = false
            }
        } else if (dur > 0) {
            // 普通点播流
            val pos = player.currentPosition
            val buf = player.bufferedPosition
            
            // This is only reached when dur > 0, so there is no division by zero. Position 90 000
            // of 360 000 ms gives 250, and buffered values past the end cap at 1000. Zero or
            // negative durations leave the views unchanged.
            val progress = ((pos * 1000L) / dur).toInt().coerceAtMost(1000)
            val secondaryProgress = ((buf * 1000L) / dur).toInt().coerceAtMost(1000)
            
            binding.seekBar.progress = progress
            binding.seekBar.secondaryProgress = secondaryProgress
            binding.currentTime.text = formatTime(pos)
            binding.totalTime.text = formatTime(dur)
            binding.seekBar.isEnabled = true
        }
    }

    init {
        binding.seekBar.setOnSeekBarChangeListener(ProgressSeekListener(this))
    }

    /**
     * Elvis binds tighter than &&, so a missing player counts as not playing and the overlay
     * cannot appear. All five conditions must hold.
     */
    fun canShowOverlay(): Boolean = controlsVisible.invoke() && playerReady.invoke() && !locked.invoke() && canSeek.invoke() && playerHolder.target.currentPlayer()?.isPlaying ?: false

    fun showOverlay() {
        // When the overlay may not show, nothing happens. When it is already up, only the hide
        // timer restarts, so repeated calls do not replay the fade-in.
        if (!canShowOverlay()) {
        } else if (overlayShown) {
            resetHideTimer()
        } else {
            binding.progressRow.visibility = View.VISIBLE
            binding.progressContainer.visibility = View.VISIBLE
            
            // 初始透明
            binding.progressRow.alpha = 0f
            // Both rows are forced to alpha 0 so each show fades in over 250 ms from fully
            // transparent.
            binding.progressContainer.alpha = 0f
            
            // 渐显动画
            binding.progressRow.animate().alpha(1f).setDuration(250).start()
            binding.progressContainer.animate().alpha(1f).setDuration(250).start()
            
            // 强制最前显示，并提升elevation
            binding.progressContainer.bringToFront()
            binding.progressRow.bringToFront()
            binding.btnSource.bringToFront()
            
            binding.progressRow.elevation = 10f
            binding.progressContainer.elevation = 10f
            
            // 重新布局
            binding.progressRow.requestLayout()
            binding.progressContainer.requestLayout()
            
            binding.root.requestLayout()
            binding.root.invalidate()
            
            // 聚焦控制
            if (canFocusSeekBar.invoke()) {
                binding.seekBar.isFocusable = true
                binding.seekBar.isFocusableInTouchMode = true
                binding.seekBar.requestFocus()
            } else {
                // With focus disallowed the bar is made unfocusable. seekBarActive still ends up
                // true on both paths because it is set again below.
                binding.seekBar.isFocusable = false
                binding.seekBar.isFocusableInTouchMode = false
                playerFragment.seekBarActive = true
            }
            
            binding.progressRow.visibility = View.VISIBLE
            
            // 音轨、字幕行 渐显
            binding.audioSubtitleRow.visibility = View.VISIBLE
            binding.audioSubtitleRow.alpha = 0f
            binding.audioSubtitleRow.animate().alpha(1f).setDuration(250).start()

            // 聚焦
            if (canFocusSeekBar.invoke()) {
                binding.seekBar.isFocusable = true
                binding.seekBar.requestFocus()
            }
            playerFragment.seekBarActive = true
            
            binding.seekBar.post {
                binding.seekBar.requestFocus()
            }
            
            // Removing any pending hide first keeps a single countdown, and posting
            // progressUpdater fills the bar at once.
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, hideDelayMs)
            handler.post(progressUpdater)
            overlayShown = true
        }
    }

    fun hideOverlay() {
        // The fades run 300 ms. Afterwards progressRow becomes INVISIBLE and keeps its layout
        // space, while the other two views become GONE.
        if (overlayShown) {
            // 渐隐
            binding.progressRow.animate().alpha(0f).setDuration(300).withEndAction {
                binding.progressRow.visibility = View.INVISIBLE
            }.start()

            binding.progressContainer.animate().alpha(0f).setDuration(300).withEndAction {
                binding.progressContainer.visibility = View.GONE
            }.start()

            binding.audioSubtitleRow.animate().alpha(0f).setDuration(300).withEndAction {
                binding.audioSubtitleRow.visibility = View.GONE
            }.start()
            
            // overlayShown drops at once rather than after the fade, so a showOverlay call during
            // the fade takes the full show path.
            overlayShown = false
            handler.removeCallbacks(hideRunnable)
        }
    }

    fun resetHideTimer() {
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, hideDelayMs)
    }

    companion object {
        @JvmStatic
        fun formatTime(ms: Long): String {
            // Times of zero or less print "00:00". 65 000 ms gives "01:05" and 3 725 000 ms gives
            // "1:02:05", with hours left unpadded.
            if (ms <= 0) return "00:00"
            
            val totalSec = ms / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            
            return if (h > 0) {
                String.format("%d:%02d:%02d", h, m, s)
            } else {
                String.format("%02d:%02d", m, s)
            }
        }
    }
}
