package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import app.data.ReleaseResponse
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app update: fetches the release (version.json) from the maker's update server, offers it,
 * downloads the APK with [ApkDownloader] and installs it with [ApkInstallJob].
 */
class ApkUpdater(@JvmField val activity: MainActivity) {
    val context: Context get() = activity
    val prefs: SharedPreferences = activity.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE)

    /** The last fetched release, or null. */
    @JvmField
    var release: ReleaseResponse? = null

    private var downloading = false

    val currentVersionCode: Long
        get() = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))

    /** Reads the release file ("versionr2_file_name", default version.json) from the first server that answers. */
    suspend fun fetchRelease(): ReleaseResponse? {
        val file = AppSettings.sp.getString("versionr2_file_name", "version.json") ?: "version.json"
        return Utils.hosts.firstNotNullOfOrNull { AuthRepository.fetchVersionInfo(it, file) }
    }

    /** The update prompt for a release the app must take (CacheVersionCheckCoroutine). */
    fun showUpdateDialog() {
        val r = release ?: return
        activity.runOnUiThread(
            UpdateDialogRunnable(
                this, activity.getString(R.string.update_uninstall_install), true,
                activity.getString(R.string.latest_version, r.versionName), false,
                activity.getString(R.string.update_now),
                { ThunkAction(this, 0).invoke() }, { ThunkAction(this, 1).invoke() }
            )
        )
    }

    /** A dialog with [message] whose button ([buttonLabel], else "update now") runs [action]. */
    fun showDialog(message: String, isCancelable: Boolean, buttonLabel: String? = null, action: () -> Any?) {
        // The update offer (no button label) also tells what the release brings.
        val text = release?.description?.takeIf { buttonLabel == null }?.let { message + "\n" + it } ?: message
        val builder = AlertDialog.Builder(activity).setMessage(text).setCancelable(isCancelable)
            .setPositiveButton(buttonLabel ?: activity.getString(R.string.update_now)) { _, _ -> action() }
        if (buttonLabel == null) builder.setNegativeButton(R.string.cancel, DialogCancelListener())
        builder.show()
    }

    /** Downloads the release's APK and installs it; [restart] installs over the running app. */
    fun handleRelease(release: ReleaseResponse, restart: Boolean) {
        val url = release.apkUrl ?: return downloadFailedToast(this)
        if (downloading) return ToastTask(this, 4).run()
        downloading = true
        val name = release.apkName ?: url.substringAfterLast('/')
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApkDownloader.downloadApk(activity, url, name) {} }
            downloading = false
            result.onSuccess { ApkInstallJob(this@ApkUpdater, name, restart, it).install() }
                .onFailure { downloadFailedToast(this@ApkUpdater) }
        }
    }

    /** The manual check's update: asks for the install permission first. */
    fun runUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            ToastTask(this, 1).run()
            return
        }
        release?.let { handleRelease(it, true) }
    }

    /** Back on the update dialog: the update is not downloaded. */
    fun onDialogBack() = ToastTask(this, 3).run()

    /** The forced update's dialog could not be shown: its download starts directly. */
    fun onForcedUpdateFailed() {
        release?.let { handleRelease(it, true) }
    }

    companion object {
        /** [file] if it exists, else [name] in the app's download folder, else null. */
        @JvmStatic
        fun resolveApk(updater: ApkUpdater, file: File, name: String): File? =
            if (file.exists()) file
            else File(updater.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).takeIf { it.exists() }
    }
}
