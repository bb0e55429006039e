package app.ui

class ResolutionUpdateLambda(
    private val owner: ListFragment,
    private val index: Int,
    private val resolution: String,
    private val videoCodec: Int,
    private val hasMore: Boolean
) {
    /** Replaces the source item for this index with one carrying the new resolution. */
    fun update() {
        val adapter = owner.sourceAdapter
        // Items are keyed by groupId = index + 1, so index 0 maps to groupId 1.
        val groupId = index + 1
        // -1 when there is no current channel, so no item is marked playing.
        val playing = adapter.channelSource.currentChannel.value?.sourceIndex ?: -1
        val pos = adapter.items.indexOfFirst { it.groupId == groupId }
        if (pos == -1) {
            return
        }
        // A new list is assigned and only the changed position is notified.
        val mutable = adapter.items.toMutableList()
        val old = adapter.items[pos]
        mutable[pos] = ResolutionItem(
            groupId = groupId,
            channelName = old.channelName,
            resolution = resolution,
            videoCodec = videoCodec,
            hasMore = hasMore,
            isPlaying = index == playing
        )
        adapter.items = mutable
        adapter.notifyItemChanged(pos)
    }
}
