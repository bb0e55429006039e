package app.data

import com.solvono.yourtv.data.TV

/**
 * A channel saved in "stable_sources": the TV fields plus when it was last played and how often
 * it has failed since.
 */
data class SourceEntity(
    val id: Int,
    val name: String,
    val title: String,
    val description: String?,
    val logo: String,
    val image: String?,
    val uris: List<PlaybackSource>,
    val videoIndex: Int,
    val headers: Map<String, String>?,
    val group: String,
    val errorKind: String,
    val number: Int,
    val child: List<TV>,
    val lastUsed: Long,
    val sourceType: SourceType,
    val extras: Map<String, String>?,
    val note: String?,
    val origin: String?,
    val quality: String?,
    val format: String?,
    val tag: String?,
    val failCount: Int,
) {
    /** Most recently used first when sorted descending. */
    fun sortKey(): Long = lastUsed
}
