/*
 * Runs one of two UI actions on MainActivity, chosen by kind. Kind 0 starts loading from the
 * built-in web server's URL, but only if that server is alive. It does so when there are no
 * channels and no source URL, or when the cached active source is the system default. Any other
 * kind closes the overlay, menu, settings, sources and modal fragments, then shows the player with
 * the error hidden.
 */
package app.ui

import android.content.Context

import androidx.lifecycle.lifecycleScope

import com.solvono.yourtv.MainActivity

import kotlinx.coroutines.launch


class MainActivityCoroutine(val activity: MainActivity, val kind: Int) {
    suspend fun run() {
        when (kind) {
            0 -> {
                // 檢查是否使用系統默認源
                fun shouldUseSystemDefault(): Boolean {
                    val cachePrefs =
                        activity.getSharedPreferences("SourceCache", Context.MODE_PRIVATE)
                    val activeSource =
                        cachePrefs.getString("active_source", "") ?: ""

                    // For example, authorizedIndices of [1] with no source URL and active_source
                    // "a" passes only if is_system_source_a is true and system_index_a is 1. A
                    // list of [1, 2] fails on size.
                    return activity.authorizedIndices.size == 1 &&
                        activity.authorizedIndices.contains(1) &&
                        AppSettings.getSourceUrl().isEmpty() &&
                        activeSource.isNotEmpty() &&
                        cachePrefs.getBoolean("is_system_source_$activeSource", false) &&
                        cachePrefs.getInt("system_index_$activeSource", 0) == 1
                }
                val useSystemDefault = shouldUseSystemDefault()
                // This reads as (no channels and no source URL) or useSystemDefault, because &&
                // binds tighter than ||.
                if (activity.viewModel.channels.isEmpty() && AppSettings.getSourceUrl().isEmpty() || useSystemDefault) {
                    // 僅在Web服務器已啟動時繼續
                    val server = activity.httpServer
                    if (server?.isAlive == true) {
                        // A stored defaultWebUrl wins; otherwise the URL is built from the local
                        // IP and SimpleServer.PORT.
                        val defaultUrl = AppSettings.sp.getString(
                            "defaultWebUrl",
                            "http://" + NetworkUtils.getLocalIpAddress() + ":" + SimpleServer.PORT
                        ) ?: ("http://" + NetworkUtils.getLocalIpAddress() + ":" + SimpleServer.PORT)
                        activity.showFragment(activity.playerFragment)
                        activity.hideError()
                        // The task runs in the activity's lifecycleScope, so run returns without
                        // waiting, and the work is cancelled when the activity is destroyed.
                        activity.lifecycleScope.launch {
                            StartupTask(1, null, defaultUrl, activity)()
                        }
                    }
                }
            }
            else -> {
                val menuFragment = activity.menuFragment
                val overlayFragment = activity.infoFragment
                // Info and menu are hidden only when added and visible; the other three fragments
                // are hidden unconditionally.
                if (overlayFragment.isAdded && !overlayFragment.isHidden) {
                    activity.hideFragment(overlayFragment)
                }
                if (menuFragment.isAdded && !menuFragment.isHidden) {
                    activity.hideFragment(menuFragment)
                }
                activity.hideFragment(activity.settingFragment)
                activity.hideFragment(activity.sourcesFragment)
                activity.hideFragment(activity.modalFragment)

                activity.showFragment(activity.playerFragment)

                activity.hideError()
            }
        }
    }
}
