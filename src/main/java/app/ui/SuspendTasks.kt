/*
 * Runs one of several short coroutine bodies, picked by caseIndex. They restore the most recently
 * used stored source as the current channel, attach EPG programme lists to channels by lowercase
 * name, show an import-failure toast, or save a played channel into the stored source list. create
 * makes a fresh instance for each run, and invoke runs that instance's body once through
 * invokeSuspend. No branch suspends, so each run finishes in one call and returns Unit; target and
 * payload must have the types that the chosen branch casts them to.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import android.widget.Toast
import androidx.lifecycle.viewModelScope
import app.data.EpgProgramme
import app.data.ErrorKind
import app.data.GsonProvider
import app.data.PlaybackSource
import app.data.SourceEntity
import app.model.Channel
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.data.TV
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.TreeMap

/**
 * 通用挂起任务载体，caseIndex 决定走哪条分支。
 */
internal class SuspendTasks(
    var target: Any?,
    val payload: Any?,
    completion: Continuation<Any?>?,
    val caseIndex: Int
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {

    /**
     * Leaves target null; for cases 0 and 5, create later supplies it from the incoming value.
     */
    constructor(payload: Any?, completion: Continuation<Any?>?, caseIndex: Int) : this(null, payload, completion, caseIndex)

    /**
     * Cases 0 and 5 take the incoming value as target, the receiver scope. Cases 1 to 4 keep the
     * captured target and drop the value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (caseIndex) {
            0 -> SuspendTasks(value, payload, completion as Continuation<Any?>, 0)
            1 -> SuspendTasks(target, payload, completion as Continuation<Any?>, 1)
            2 -> SuspendTasks(target, payload, completion as Continuation<Any?>, 2)
            3 -> SuspendTasks(target, payload, completion as Continuation<Any?>, 3)
            4 -> SuspendTasks(target, payload, completion as Continuation<Any?>, 4)
            else -> SuspendTasks(value, payload, completion as Continuation<Any?>, 5)
        } as Continuation<Unit>

    /**
     * Each call runs on a new instance from create, so runs never share state; the body's result
     * is dropped and Unit is returned.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        (create(p1, p2) as SuspendTasks).invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Case 0 has no branch of its own and, like case 5, falls into else.
        when (caseIndex) {
            1 -> {
                val viewModel = target as PlaylistViewModel
                val sources = AppSettings.stableSources()
                if (sources.isNotEmpty()) {
                    // Restores the source with the largest lastUsed, and on ties maxByOrNull keeps
                    // the first one. ErrorKind.valueOf throws if the stored errorKind string names
                    // no constant.
                    sources.maxByOrNull { it.lastUsed }?.let { best ->
                        val t = TV(
                            best.name, best.title, best.description, best.logo, best.image, best.uris,
                            best.videoIndex, best.headers, best.group,
                            ErrorKind.valueOf(best.errorKind),
                            best.number, best.child, best.extras, best.note, best.origin, best.quality,
                            best.format, best.id, best.tag
                        )
                        val ch = Channel(t)
                        viewModel.currentChannel.setValue(ch)
                        viewModel.selectChannel(ch)
                        viewModel.channelUpdates.value = ch
                        viewModel.restoring = false
                    }
                }
                // Runs whether or not a source was restored; payload must be the MainActivity.
                viewModel.viewModelScope.launch { initializeViewModel(viewModel, payload as MainActivity) }
            }
            2 -> {
                val combined = LinkedHashMap<String, List<EpgProgramme>>()
                val viewModel = target as PlaylistViewModel
                for (ch in viewModel.channels) {
                    val tv = ch.tv
                    val name0 = tv.name
                    // An empty name falls back to title, and channels with neither are skipped.
                    // For example, name "" and title "News HD" give the key "news hd".
                    val name = if (name0.length == 0) tv.title else name0
                    val lower = name.lowercase()
                    if (lower.length == 0) continue
                    val eg = payload as TreeMap<String, List<EpgProgramme>>
                    // Linear case-insensitive scan that stops at the first match in the map's
                    // iteration order, so only one entry is applied per channel.
                    for (ent in eg.entries) {
                        if (lower.equals(ent.key, true)) {
                            ch.epgModel.setEpg(ent.value)
                            // Stored under the lowercase name, so the cache written below holds
                            // only lowercase keys.
                            combined[lower] = ent.value
                            break
                        }
                    }
                }
                val cacheFile = viewModel.cacheEPG
                val strJson = GsonProvider.gson.toJson(combined)
                // Overwrites cacheEPG with only the matched entries; programme lists that matched
                // no channel are not kept.
                cacheFile.writeText(strJson)
            }
            3 -> {
                val viewModel = target as PlaylistViewModel
                for (ch in viewModel.channels) {
                    val tv = ch.tv
                    val name0 = tv.name
                    val name = if (name0.length == 0) tv.title else name0
                    val lower = name.lowercase()
                    if (lower.length == 0) continue
                    val eg = payload as Map<String, List<EpgProgramme>>
                    // Unlike case 2, this is an exact lookup. A key matches only if it already
                    // equals the lowercase name, as the keys cached by case 2 do. Channels with no
                    // entry keep their current EPG.
                    val list = eg.get(lower)
                    if (list != null) {
                        ch.epgModel.setEpg(list)
                    }
                }
            }
            4 -> {
                val ctx = (target as MenuFragment).context
                val exc = payload as Exception
                val msg = exc.message
                // Shows the exception message, or fallback text when the message is null.
                Toast.makeText(ctx, "导入失败：" + (msg ?: "未知错误"), Toast.LENGTH_LONG).show()
            }
            else -> {
                val ch = payload as Channel
                // Any exception thrown while building or saving the list is swallowed, and nothing
                // is stored.
                try {
                    val url = ch.videoUrl
                    // Nothing is saved for a channel without a video URL.
                    if (url != null) {
                        val sourceType = ch.tv.sourceType
                        val videoIndex = ch.videoIndex
                        val sources = AppSettings.stableSources().toMutableList()
                        val index = sources.indexOfFirst { it.id == ch.tv.id }
                        if (index != -1) {
                            val existing = sources[index]
                            val ps = existing.uris.firstOrNull()
                            // When the id and the first stored URL both match, failCount resets to
                            // 0 along with the timestamp. A changed URL refreshes only lastUsed
                            // and keeps the stored count.
                            sources[index] = if (ps?.url == url) {
                                existing.copy(lastUsed = System.currentTimeMillis(), failCount = 0)
                            } else {
                                existing.copy(lastUsed = System.currentTimeMillis())
                            }
                        } else {
                            val t = ch.tv
                            // A new id is added with the current URL as its only playback source
                            // and the current time as lastUsed.
                            sources.add(SourceEntity(
                                t.id, t.name, t.title, t.description, t.logo, t.image,
                                listOf(PlaybackSource(url, sourceType)),
                                videoIndex, t.headers, t.group, ch.errorKind.name, t.number, t.child,
                                System.currentTimeMillis(), sourceType, t.extras, t.note,
                                t.origin, t.quality,
                                t.format, t.tag, 0
                            ))
                        }
                        if (sources.size > 1) {
                            sources.sortWith(SortComparator(4))
                        }
                        // Keeps the first 200 after sorting. With 200 stored and one new entry,
                        // whichever entry sorts last is dropped.
                        val recent = sources.take(200)
                        val strJson = AppSettings.gson.toJson(recent, AppSettings.sourceListType)
                        // The whole trimmed list replaces the stable_sources value, and apply
                        // writes it asynchronously.
                        AppSettings.sp.edit().let { it.putString("stable_sources", strJson); it.apply() }
                    }
                } catch (e: Exception) {
                }
            }
        }
        return Unit
    }
}
