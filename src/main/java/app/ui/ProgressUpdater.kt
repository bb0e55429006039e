package app.ui

/** Updates the seek overlay's progress, then runs again after tickMs. */
class ProgressUpdater(private val controller: PlayerOverlayController) : Runnable {
    override fun run() {
        controller.updateProgress()
        controller.handler.removeCallbacks(this)
        controller.handler.postDelayed(this, controller.tickMs)
    }
}
