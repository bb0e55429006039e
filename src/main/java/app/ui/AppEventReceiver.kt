package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.lifecycle.lifecycleScope
import app.data.SourceType
import com.solvono.yourtv.MainActivity
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Broadcast receiver shared by several owners; [type] selects which handler runs.
 */
class AppEventReceiver(
    val owner: Any,
    val type: Int,
) : BroadcastReceiver() {
    /** The manifest's boot receiver (type 2, no owner). */
    constructor() : this(Unit, 2)

    /**
     * type decides how owner is cast: 0 expects a MenuFragment, 1 a PlayerFragment. A mismatch
     * throws ClassCastException.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        when (type) {
            0 -> {
                // Test codes expired: drop the deleted sources and reload the active one
                if (intent != null && intent.action == "com.sample.yourtv.TEST_CODE_EXPIRED") {
                    val expiredCodes = intent.getStringArrayListExtra("expired_codes") ?: emptyList()
                    val deletedCaches = intent.getStringArrayListExtra("deleted_cache_files") ?: emptyList()
                    val activeSource = intent.getStringExtra("active_source") ?: ""

                    val sources = ((owner as MenuFragment).sources)
                    // Returns before any source or preference is touched if the fragment has no
                    // context.
                    val ctx = owner.context ?: return
                    val prefs = ctx.getSharedPreferences("SourceCache", android.content.Context.MODE_PRIVATE)

                    // First, remove all deleted sources from the map and SharedPreferences
                    for (expiredUrl in deletedCaches) {
                        // Deleted entries leave the map before the key list is taken, so the
                        // indices below count only the remaining sources.
                        sources.remove(expiredUrl)
                    }
                    // Both keys of every deleted source go in one editor batch; apply() writes
                    // them asynchronously.
                    prefs.edit().apply {
                        for (expiredUrl in deletedCaches) {
                            remove("url_$expiredUrl")
                            remove("cache_time_$expiredUrl")
                        }
                        apply()
                    }

                    // Check if the active source still exists in the remaining sources
                    val remainingSourcesList = sources.keys.toList()
                    // Gives -1 when the active source was deleted, or when the extra was missing
                    // and activeSource is empty.
                    val lastActiveIndex = remainingSourcesList.indexOfFirst { it == activeSource }

                    // If the active source is still present, continue using it
                    // Otherwise, switch to the first remaining source
                    val sourceToUse =
                        if (lastActiveIndex >= 0) {
                            // With remaining keys [A, B, C] and active source B, the index stays
                            // 1.
                            lastActiveIndex // Keep using the active source (index unchanged)
                        } else {
                            // Also 0 when no sources remain at all.
                            0 // Active source was deleted, switch to first available source
                        }

                    owner.sourceIndex = sourceToUse
                    owner.selectedSourceIndex = sourceToUse

                    // First remaining source, used when the active one can't be reused
                    val url = remainingSourcesList.firstOrNull()

                    // Check if we can reuse the existing cache for the active source
                    val activeSourceId = activeSource // Save the original active source ID
                    // Each source's cached data lives in filesDir as "cache_" followed by its id.
                    val cacheFile = File(ctx.filesDir, "cache_$activeSourceId")

                    // Reuse needs both the source entry and its cache file. If either is missing,
                    // the first remaining source is loaded and both indices are reset to 0.
                    if (sources.containsKey(activeSourceId) && cacheFile.exists()) {
                        // Active source still exists, use the method that checks and utilizes the cache
                        owner.loadCachedSource()
                    } else {
                        // Active source can't be reused, load the first available source
                        if (url != null) {
                            // Update SharedPreferences to the newly loaded source
                            prefs.edit().apply {
                                putString("active_source", url)
                                apply()
                            }

                            // Update the indices to match the new active source
                            owner.sourceIndex = 0
                            owner.selectedSourceIndex = 0

                            // Read the cached file of the new active source directly; without one
                            // the view model reloads the active source from its URL.
                            val newCache = File(ctx.filesDir, "cache_$url")
                            if (!newCache.exists()) {
                                owner.lifecycleScope.launch { owner.viewModel.reload() }
                            } else {
                            val tvDataString =
                                newCache.inputStream().use {
                                    val reader =
                                        BufferedReader(
                                            InputStreamReader(
                                                it,
                                                Charsets.UTF_8,
                                            ),
                                        )
                                    reader.readText()
                                }

                            // Update the view model with the cached data directly
                            owner.viewModel.loadSource(
                                tvDataString,
                                null,
                                "cache://$url",
                                url,
                            )
                            }
                        } else {
                            // No sources remaining, clear the view model
                            prefs.edit().apply {
                                putString("active_source", "")
                                apply()
                            }
                            // Empty strings load an empty source, so the view model stops showing
                            // the removed data.
                            owner.viewModel.loadSource("", null, "", "")
                        }
                    }

                    // Runs in every branch, after the map and the indices are final.
                    owner.updateSourceList()
                    // Queued on the view's message loop, so it runs after this call returns;
                    // nothing is posted if the view is gone.
                    owner.view?.post(MenuUpdater(owner, 5))
                }
            }
            1 -> {
                // Screen on/off handling for the player
                val owner = owner as PlayerFragment
                // A null intent throws here.
                when (intent!!.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        // 检查IPTV节目，息屏时保持唤醒
                        if (DeviceUtils.isPlayerActive(owner) && AppSettings.playOnScreenOff() && AppSettings.wakeLockEnabled() &&
                            owner.currentUrl() != null
                        ) {
                            val channel = owner.channel?.tv
                            if (channel != null && channel.sourceType == SourceType.IPTV) {
                                val powerManager = context!!.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                                val wakeLock =
                                    powerManager.newWakeLock(
                                        android.os.PowerManager.PARTIAL_WAKE_LOCK,
                                        "PlayerFragment_IPTVScreenOff",
                                    )
                                // 10 * 60 * 1000 = 600000 ms, so the lock releases itself after
                                // ten minutes even if the screen never comes back on.
                                wakeLock.acquire(10 * 60 * 1000L) // 10分钟
                                owner.screenOffWakeLock = wakeLock
                            }
                        }
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        // 亮屏时释放唤醒锁 (one that timed out is no longer held and needs no release)
                        owner.screenOffWakeLock?.takeIf { it.isHeld }?.release()
                        // Cleared so a later SCREEN_ON finds nothing to release.
                        owner.screenOffWakeLock = null
                    }
                }
            }
            // After boot the launcher activity starts, while "boot_startup" is on.
            2 -> if (intent?.action == Intent.ACTION_BOOT_COMPLETED && AppSettings.bootStartup()) {
                context!!.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
