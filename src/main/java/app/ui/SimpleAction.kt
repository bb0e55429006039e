package app.ui

/** A dialog action that does nothing beyond closing the dialog. */
class SimpleAction(val kind: Int) : () -> Unit {
    override fun invoke() {}
}
