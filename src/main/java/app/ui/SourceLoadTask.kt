package app.ui

import com.solvono.yourtv.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.data.PlaybackSource
import app.model.Channel2
import app.ui.ListFragment
import app.ui.AppState

class SourceLoadTask(
    private val loader: ListFragment,
    private val item: PlaybackSource,
    private val index: Int,
    private val result: Channel2
) {
    /**
     * Probes resolution on the calling dispatcher and measures startup time on IO, then reports
     * both on Main.
     */
    suspend fun run() {
        val st = try {
            loader.probeResolution(item.getUrl(), index, result)
        } catch (e: Exception) {
            // A failed probe shows the localized unknown text instead of stopping the task.
            loader.getString(R.string.unknown)
        }

        val count = try {
            withContext(Dispatchers.IO) {
                loader.measureStartupTime(item)
            }
        } catch (e: Exception) {
            -1 // 失败时返回负数，例如 -1
        }

        // true when any group already holds a source with the same url and player type
        val isThird = AppState.sourceGroups().any {
            it.items.any { s -> s.getUrl() == item.getUrl()
                    && s.getPlayerType() == item.getPlayerType() }
        }

        // updateResolution touches views, so it must run on the main thread.
        withContext(Dispatchers.Main) {
            loader.updateResolution(index, st, count, isThird)
        }
    }
}
