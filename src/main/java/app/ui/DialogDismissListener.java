/*
 * Sets owner.dialogShowing to false on every dismissal of the dialog it is attached to, whether by
 * a button, a cancel or a dismiss call.
 */
package app.ui;

import android.content.DialogInterface;

/** Clears {@link SettingsFragment}'s dialog-showing flag when its dialog is dismissed. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final SettingsFragment owner;

    public DialogDismissListener(SettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        owner.dialogShowing = false;
    }
}
