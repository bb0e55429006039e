package app.ui

/** Shows the seek overlay; PlayerActionTask's default kind runs it. */
class OverlayAction(private val controller: PlayerOverlayController) : () -> Unit {
    override fun invoke() = controller.showOverlay()
}
