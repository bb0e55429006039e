package app.ui;

import android.content.DialogInterface;

/** Button listener that cancels its dialog. */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel rather than dismiss, so the dialog's cancel listener also runs.
        dialog.cancel();
    }
}
