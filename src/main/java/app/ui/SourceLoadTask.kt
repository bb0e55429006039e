/*
 * Measures one playback source for a channel row and reports the resolution, startup time and
 * whether the source is already stable to the fragment. Only the startup measurement is moved to
 * the IO dispatcher.
 */
package app.ui

import com.solvono.yourtv.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.data.PlaybackSource
import app.model.Channel
import app.ui.ListFragment
import app.ui.AppSettings

class SourceLoadTask(
    private val loader: ListFragment,
    private val item: PlaybackSource,
    private val index: Int,
    private val channel: Channel
) {
    suspend fun run() {
        val resolution = try {
            loader.probeResolution(item.url, index, channel)
        } catch (e: Exception) {
            // Any probe failure shows the unknown string instead of a resolution.
            loader.getString(R.string.unknown)
        }

        val startupMs = try {
            withContext(Dispatchers.IO) {
                loader.measureStartupTime(item)
            }
        } catch (e: Exception) {
            -1 // 失败时返回负数，例如 -1
        }

        // true when any group already holds a source with the same url and player type
        val stable = AppSettings.stableSources().any {
            it.uris.any { s -> s.url == item.url
                    && s.playerType == item.playerType }
        }

        // Results are delivered on the main dispatcher, whichever dispatcher run was called from.
        withContext(Dispatchers.Main) {
            loader.updateResolution(index, resolution, startupMs, stable)
        }
    }
}
