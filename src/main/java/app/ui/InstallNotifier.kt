package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Starts the system installer for the downloaded APK and tells the user about it. */
class InstallNotifier(val context: Context, val apkName: String, val updater: ApkUpdater) {
    fun install(file: File) {
        val uri = if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        else Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    fun showMessage(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    fun showToast(resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
}
