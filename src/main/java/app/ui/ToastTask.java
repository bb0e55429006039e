/*
 * Shows one feedback message for ApkUpdater, fixed by kind: kinds 0 and 4 are long toasts, kinds 2
 * and 3 are short ones, and kind 1 is a permission dialog.
 */
package app.ui;

import android.widget.Toast;

import com.solvono.yourtv.R;

import androidx.appcompat.app.AlertDialog;

/**
 * Posted user messages of ApkUpdater, chosen by kind. Any kind above 4 shows nothing and finishes
 * the activity with its whole affinity.
 */
public final class ToastTask implements Runnable {
    public final int kind;

    public final ApkUpdater host;

    public ToastTask(ApkUpdater host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        switch (kind){
            case 0:
                // Every branch uses host.activity as its context, so it must not be null.
                Toast.makeText(host.activity, R.string.grant_storage_permissions, Toast.LENGTH_LONG).show();
                break;
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(host.activity);
                builder.setTitle(R.string.need_permission_title);
                builder.setMessage(R.string.need_unknown_sources_message);
                // The positive button hands off to SourceActionListener with kind 4; the negative
                // button only closes the dialog.
                AlertDialog.Builder withButtons = builder.setPositiveButton(R.string.go_enable_permission, new SourceActionListener(host, 4))
                        .setNegativeButton(R.string.cancel, null);
                // Not cancelable, so back or an outside touch cannot close it; the user must pick
                // a button.
                withButtons.setCancelable(false);
                withButtons.create().show();
                break;
            }
            case 2:
                Toast.makeText(host.activity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(host.activity, R.string.cancel_downlod, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(host.activity, R.string.is_downloading, Toast.LENGTH_LONG).show();
                break;
            default:
                host.activity.finishAffinity();
                break;
        }
    }
}
