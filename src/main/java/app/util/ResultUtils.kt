package app.util

import android.content.Context
import android.util.Log
import java.io.File

/** Small app-wide helpers: the cache clean and error logging. */
object ResultUtils {
    /**
     * Deletes the cached playlists ("cache_<id>") and the EPG cache in [dir] and forgets their
     * cache times, so every source is fetched again. True when anything was deleted.
     */
    @JvmStatic
    fun clearCacheFiles(context: Context, dir: File, owner: Any?, tag: String): Boolean {
        val files = dir.listFiles { f -> f.isFile && (f.name.startsWith("cache_") || f.name == "epg.json") } ?: emptyArray()
        val prefs = context.getSharedPreferences("SourceCache", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("cache_time_") }.forEach { editor.remove(it) }
        editor.apply()
        val deleted = files.count { it.delete() }
        Log.d("ResultUtils", "$tag deleted $deleted cache files")
        return deleted > 0
    }

    @JvmStatic
    fun logError(e: Throwable) {
        Log.e("ResultUtils", e.message ?: e.toString(), e)
    }
}
