package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelListLoader(private val owner: ChannelRepository, private val channels: ArrayList<Channel>) {

    suspend fun load(): Any? {
        // Runs MergeSourcesAction on the IO dispatcher and returns whatever that block returns.
        return withContext(Dispatchers.IO, MergeSourcesAction(owner, channels))
    }
}
