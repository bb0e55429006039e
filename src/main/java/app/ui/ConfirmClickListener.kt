package app.ui

import android.content.DialogInterface
import android.view.View

/** The update dialog's main button: closes the dialog (a forced one stays) and runs [onConfirm]. */
class ConfirmClickListener(
    private val dialog: DialogInterface,
    private val onConfirm: () -> Unit,
    private val force: Boolean,
    private val owner: ApkUpdater
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!force) dialog.dismiss()
        onConfirm()
    }
}
