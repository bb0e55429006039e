/*
 * Key listener for an updater dialog: a released back key dismisses the dialog and then calls
 * host.onDialogBack.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final AlertDialog dialog;

    public final ApkUpdater host;

    public DialogKeyListener(AlertDialog dialog, ApkUpdater host) {
        this.dialog = dialog;
        this.host = host;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Back key released: close the dialog and notify the host.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            host.onDialogBack();
            // True consumes the release, so the dialog's default back handling does not also run.
            return true;
        }
 else {
            // Other keys, and the press of the back key, fall through to default handling.
            return false;
        }
    }
}
