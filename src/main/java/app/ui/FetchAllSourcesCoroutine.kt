/*
 * Obtains the logo for sourceKey in stages. A bundled asset is tried first. If that fails,
 * download jobs for all sources start at once in shuffled order, sharing a channel pre-filled with
 * five units that is passed to each DownloadJob. Results are awaited in that same order, and the
 * first true result cancels every job.
 */
package app.ui

import app.ui.DownloadJob
import app.util.ResultUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel

/**
 * Runs a download job for each source in random order and falls back to
 * [SourceStore.loadLogo] when none of them succeeds.
 */
class FetchAllSourcesCoroutine(
    val repository: SourceStore,
    val sourceKey: String,
    val fileName: String,
    val sourceList: List<String>
) {
    suspend fun run(scope: CoroutineScope): Unit {
        // A successful asset copy ends the work before any download job starts.
        if (repository.copyLogoFromAssets(sourceKey)) {
            return
        }
        if (sourceList.isEmpty()) {
            repository.loadLogo(sourceKey)
            return
        }

        // The list is copied so the caller's list keeps its order.
        val shuffled = sourceList.toMutableList()
        java.util.Collections.shuffle(shuffled)

        // A capacity of 5 lets all five trySend calls succeed without suspending.
        val channel = Channel<Unit>(5)
        repeat(5) {
            channel.trySend(Unit)
        }

        val deferreds = shuffled.map { source ->
            scope.async {
                DownloadJob(channel, repository, fileName, source).invoke(this) as Boolean
            }
        }

        try {
            // A slow job early in the list delays noticing a faster success later on. An exception
            // from any awaited job is logged and ends the loop.
            for (deferred in deferreds) {
                val success = deferred.await()
                if (success) {
                    deferreds.forEach { it.cancel() }
                    return
                }
            }
        } catch (e: Throwable) {
            ResultUtils.logError(e)
        }

        // Reached when every job returned false or when an error was logged.
        repository.loadLogo(sourceKey)
    }
}
