package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelListLoader(private val owner: PlaylistViewModel, private val channels: ArrayList<String>) {

    suspend fun load(): Pair<String?, List<String>> {
        // Runs MergeSourcesAction on the IO dispatcher and returns whatever that block returns.
        return withContext(Dispatchers.IO) { MergeSourcesAction(owner, channels).merge() }
    }
}
