package app.ui

import android.content.DialogInterface
import android.view.View

/** The update dialog's second button: closes the dialog and runs [onCancel]. */
class CancelClickListener(
    private val dialog: DialogInterface,
    private val onCancel: () -> Unit,
    private val owner: ApkUpdater,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        onCancel()
    }
}
