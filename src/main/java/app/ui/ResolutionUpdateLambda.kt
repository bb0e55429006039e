package app.ui

class ResolutionUpdateLambda(
    private val owner: ListFragment,
    private val index: Int,
    private val resolution: String,
    private val startupMs: Int,
    private val stable: Boolean
) {
    /** Replaces the source item for this index with one carrying the new resolution. */
    fun update() {
        val adapter = owner.sourceAdapter
        // Items are keyed by sourceNumber = index + 1, so index 0 maps to sourceNumber 1.
        val sourceNumber = index + 1
        // -1 when there is no current channel, so no item is marked playing.
        val playing = adapter.playlistViewModel.currentChannel.value?.sourceIndex ?: -1
        val pos = adapter.items.indexOfFirst { it.sourceNumber == sourceNumber }
        if (pos == -1) {
            return
        }
        // A new list is assigned and only the changed position is notified.
        val mutable = adapter.items.toMutableList()
        val old = adapter.items[pos]
        mutable[pos] = ResolutionItem(
            sourceNumber = sourceNumber,
            channelName = old.channelName,
            resolution = resolution,
            startupMs = startupMs,
            stable = stable,
            isPlaying = index == playing
        )
        adapter.items = mutable
        adapter.notifyItemChanged(pos)
    }
}
