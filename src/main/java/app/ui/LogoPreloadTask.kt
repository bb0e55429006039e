/*
 * Waits, one channel at a time, for the image helper to load logos for at most the first 200
 * channels. Each channel is keyed by its name, or by its title when the name is empty.
 */
package app.ui

import android.util.Log
import com.solvono.yourtv.Utils

/**
 * 预加载前 200 个频道的台标。
 */
class LogoPreloadTask(
    private val owner: PlaylistViewModel
) {
    suspend fun run(): Int {
        val playlist = owner.channels
        // Only preload the first 200 channels
        val itemsToPreload = playlist.take(200)
        for (item in itemsToPreload) {
            val channelName = item.tv.name.ifEmpty { item.tv.title }
            val fallbackLogoStr = Utils.getUrls(item.tv.logo)
            // The result is not used here
            owner.imageHelper.waitForLogo(channelName, fallbackLogoStr)
        }
        // Logs min(200, size), so 350 channels log 200 and 40 channels log 40.
        return Log.d("MainViewModel", "preloadLogo: Preloaded logos for ${minOf(200, owner.channels.size)} channels")
    }
}
