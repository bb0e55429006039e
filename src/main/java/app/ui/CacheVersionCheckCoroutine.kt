/*
 * Checks for a newer release and, if there is one, tries to clear cached files before asking the
 * user to update. run() stores the fetched release on the updater before anything else. Any
 * exception from fetching, clearing or showing is swallowed, so a failed check leaves the activity
 * unchanged.
 */
package app.ui

import android.widget.Toast
import app.util.ResultUtils
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

/**
 * Fetches the latest release and, when its version code is above [currentVersionCode],
 * clears cached files and asks the user to update.
 */
class CacheVersionCheckCoroutine(
    private val activity: MainActivity,
    private val currentVersionCode: Long
) {
    suspend fun run() {
        try {
            val updater = activity.updater()
            val release = updater.fetchRelease()
            // The release is stored even when it is null or not newer than the installed one.
            updater.release = release
            val versionCode = release?.versionCode
            // A null release or version code skips the update path. For example, with
            // currentVersionCode 5, a release code of 5 does nothing and 6 triggers it.
            if (versionCode != null && versionCode > currentVersionCode) {
                try {
                    val cleared = ResultUtils.clearCacheFiles(activity, activity.filesDir, activity.cacheManager(), "clearCacheFiles: ")
                    // Owner is reassigned only when clearing reports true. A false result or a
                    // thrown exception still falls through to the toast and the dialog.
                    if (cleared) {
                        activity.cacheManager().owner = activity
                    }
                } catch (e: Exception) {
                }
                Toast.makeText(activity, R.string.please_update, Toast.LENGTH_LONG).show()
                updater.showUpdateDialog()
            }
        } catch (e: Exception) {
        }
    }
}
