/*
 * Runs MergeSourcesAction over the given sources on the IO dispatcher and returns its merged pair.
 */
package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelListLoader(private val viewModel: PlaylistViewModel, private val sources: ArrayList<String>) {

    suspend fun load(): Pair<String?, List<String>> {
        return withContext(Dispatchers.IO) { MergeSourcesAction(viewModel, sources).merge() }
    }
}
