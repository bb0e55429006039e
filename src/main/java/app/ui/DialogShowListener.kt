/*
 * Installs EmailSubmitListener on the dialog's positive button once the dialog is shown, passing
 * along the input field, the original text, both callbacks and the shared BooleanRef flag.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

class DialogShowListener(
    val mInputDialog: AlertDialog,
    val mPositiveClicked: kotlin.jvm.internal.Ref.BooleanRef,
    val mContext: Context,
    val editText: EditText,
    val originalContent: String,
    val onSuccess: () -> Unit,
    val onFailure: (Boolean) -> Unit
) : DialogInterface.OnShowListener {
    override fun onShow(
        dialog: DialogInterface?
    ) {
        // The button exists only after show. Setting its listener directly replaces the default
        // handler that dismisses the dialog on click.
        val positive = mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positive.setOnClickListener(
            EmailSubmitListener(
                mPositiveClicked,
                mContext,
                editText,
                positive,
                originalContent,
                onSuccess,
                onFailure,
                mInputDialog
            )
        )
    }
}
