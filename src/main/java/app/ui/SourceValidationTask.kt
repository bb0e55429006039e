/*
 * Refreshes one playlist source through PlaylistViewModel when invoked. It first reads a type
 * string under prefKey and a per-source validation flag from preferences, then passes both to
 * refresh.
 */
package app.ui

import android.content.SharedPreferences
import java.io.File

class SourceValidationTask(
    private val preferences: SharedPreferences,
    private val repository: PlaylistViewModel,
    private val cacheFile: File,
    private val prefKey: String,
    private val sourceId: String,
    private val sourceUrl: String,
    private val appVersion: String,
    private val baseUrl: String
) {
    suspend operator fun invoke(): Any? {
        // A missing key and a stored null both fall back to "user".
        val t = preferences.getString(prefKey, "user") ?: "user"
        // The key is built from sourceId; for example, id 7 reads is_validate_source_7. An absent
        // key reads as false.
        val f = preferences.getBoolean("is_validate_source_$sourceId", false)

        // With a URL the result is always Unit. Otherwise the source is fetched from baseUrl.
        val r = if (sourceUrl.isNotEmpty()) {
            repository.refresh(sourceId, sourceUrl, t, f, null, null)
            // postValue lets this run off the main thread, and observers receive true on the main
            // thread.
            repository.sourceLoaded.postValue(true)
            Unit
        } else {
            repository.refresh(sourceId, baseUrl, t, f, null, null)
        }
        return r
    }
}
