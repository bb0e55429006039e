package app.ui

/** Updates the seek overlay's progress, then runs again after tickMs while the overlay is shown. */
class ProgressUpdater(private val controller: PlayerOverlayController) : Runnable {
    override fun run() {
        controller.updateProgress()
        controller.handler.removeCallbacks(this)
        if (controller.overlayShown) controller.handler.postDelayed(this, controller.tickMs)
    }
}
