package app.ui

import android.app.AlertDialog

/** Closes [dialog] if it is still open; [kind] is kept from the caller and not used. */
class DismissRunnable(private val dialog: AlertDialog, private val kind: Int) : Runnable {
    override fun run() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
