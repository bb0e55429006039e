@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.lifecycle

import android.widget.Toast
import app.base.Defaults
import app.collections.CollectionUtils
import app.collections.CollectionUtils3
import app.data.EpgProgramme2
import app.data.ErrorKind
import app.data.GsonProvider
import app.data.PlaybackSource
import app.data.SourceEntity
import app.io.FileUtils
import app.model.Channel2
import app.text.StringUtils
import app.ui.AppSettings
import app.ui.ChannelDao
import app.ui.MenuFragment
import app.ui.SortComparator
import app.ui.StartupCoroutine
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.data.TV
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.TreeMap

/**
 * 通用挂起任务载体，a 决定走哪条分支。
 */
class p_2(
    var b_3: Any?,
    val c: Any?,
    completion: Continuation<Any?>?,
    val a: Int
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {

    constructor(c: Any?, completion: Continuation<Any?>?, a: Int) : this(null, c, completion, a)

    /**
     * Cases 0 and 5 take the incoming value as b_3, the receiver scope. Cases 1 to 4 keep the
     * captured b_3 and drop the value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (a) {
            0 -> p_2(value, c, completion as Continuation<Any?>, 0)
            1 -> p_2(b_3, c, completion as Continuation<Any?>, 1)
            2 -> p_2(b_3, c, completion as Continuation<Any?>, 2)
            3 -> p_2(b_3, c, completion as Continuation<Any?>, 3)
            4 -> p_2(b_3, c, completion as Continuation<Any?>, 4)
            else -> p_2(value, c, completion as Continuation<Any?>, 5)
        } as Continuation<Unit>

    /**
     * The body runs to the end right here. invokeSuspend never returns a suspension marker, so
     * this always completes synchronously with Unit.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        (create(p1, p2) as p_2).invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (a) {
            0 -> {
                val scope = b_3 as CoroutineScope
                val owner = c as LifecycleCoroutineScopeImpl
                val lc = owner.lifecycle
                // DESTROYED is the only state ordered below INITIALIZED. So the observer is added
                // unless the lifecycle is already destroyed; in that case this scope's job is
                // cancelled instead.
                if (lc.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lc.addObserver(owner)
                } else {
                    scope.coroutineContext.cancel()
                }
            }
            1 -> {
                val channels = b_3 as ChannelDao
                val sources = AppSettings.sources()
                if (sources.isNotEmpty()) {
                    // The most recently used saved source is restored as the current channel.
                    // ErrorKind.valueOf throws if the stored name matches no constant, and nothing
                    // here catches it.
                    sources.maxByOrNull { it.lastUsed }?.let { best ->
                        val t = TV(
                            best.name, best.title, best.description, best.logo, best.image, best.uris,
                            best.videoIndex, best.headers, best.group,
                            ErrorKind.valueOf(best.errorKind),
                            best.number, best.child, best.extras, best.note, best.origin, best.quality,
                            best.format, best.id, best.tag
                        )
                        val ch = Channel2(t)
                        GsonProvider.gson.toJson(ch.tv)
                        channels.currentChannel.setValue(ch)
                        channels.selectChannel(ch)
                        channels.channelUpdates.update(ch)
                        // The restoring flag is cleared only after the channel is published,
                        // selected and pushed as an update.
                        channels.restoring = false
                        ch.videoUrl
                        t.sourceType
                    }
                }
                // Startup is launched whether or not a saved source was restored, including when
                // the list is empty.
                r0_2.getViewModelScope(channels).launch(
                    block = StartupCoroutine(channels, c as MainActivity, null) as suspend CoroutineScope.() -> Unit
                )
            }
            2 -> {
                val combined = LinkedHashMap<String, List<EpgProgramme2>>()
                val channels = b_3 as ChannelDao
                for (ch in channels.channelList) {
                    val tv = ch.tv
                    val name0 = tv.name
                    // The title is used when the name is empty. A channel whose name and title are
                    // both empty is skipped.
                    val name = if (name0.length == 0) tv.title else name0
                    val lower = name.lowercase()
                    if (lower.length == 0) continue
                    val eg = c as TreeMap<String, List<EpgProgramme2>>
                    // The first matching key wins. TreeMap iterates in key order, so the lowest
                    // matching key is used.
                    for (ent in eg.entries) {
                        if (StringUtils.matches(lower, ent.key, true)) {
                            val list = ch.epgModel
                            list.setEpg(ent.value)
                            // The cache is keyed by lowercased name. Channels sharing that name
                            // match the same entry, so a later write stores the same list.
                            combined[lower] = ent.value
                            break
                        }
                    }
                }
                // The cache is rewritten even when nothing matched. An empty map serializes as
                // "{}".
                val cacheFile = channels.cacheEPG
                val strJson = GsonProvider.gson.toJson(combined)
                FileUtils.writeText(cacheFile, strJson)
            }
            3 -> {
                val channels = b_3 as ChannelDao
                for (ch in channels.channelList) {
                    val tv = ch.tv
                    val name0 = tv.name
                    val name = if (name0.length == 0) tv.title else name0
                    val lower = name.lowercase()
                    if (lower.length == 0) continue
                    val eg = c as Map<String, List<EpgProgramme2>>
                    // This is an exact lookup on the lowercased name, the same key the EPG cache
                    // uses. Channels without an entry keep their current EPG.
                    val list = eg.get(lower)
                    if (list != null) {
                        ch.epgModel.setEpg(list)
                    }
                }
            }
            4 -> {
                val ctx = (b_3 as MenuFragment).context
                val exc = c as Exception
                val msg = exc.message
                // The error text falls back to a fixed string when the exception has no message.
                Toast.makeText(ctx, "导入失败：" + (msg ?: "未知错误"), Toast.LENGTH_LONG).show()
            }
            else -> {
                val ch = c as Channel2
                try {
                    val url = ch.videoUrl
                    // Without a URL nothing is saved.
                    if (url != null) {
                        val sourceType = ch.tv.sourceType
                        val videoIndex = ch.videoIndex
                        val sources = CollectionUtils.toArrayList(AppSettings.sources())
                        // Sources are matched by TV id.
                        val index = sources.indexOfFirst { it.id == ch.tv.id }
                        // An existing entry gets a fresh timestamp. The last argument depends on
                        // whether its first stored URL equals the current one.
                        if (index != -1) {
                            val existing = sources[index]
                            val ps = CollectionUtils.firstOrNull(existing.uris) as PlaybackSource?
                            sources[index] = if (ps?.url == url) {
                                SourceEntity.copy(existing, System.currentTimeMillis(), 0, 2088959)
                            } else {
                                SourceEntity.copy(existing, System.currentTimeMillis(), 0, 4186111)
                            }
                        } else {
                            val t = ch.tv
                            sources.add(SourceEntity(
                                t.id, t.name, t.title, t.description, t.logo, t.image,
                                Defaults.listOf(PlaybackSource(url, sourceType)),
                                videoIndex, t.headers, t.group, ch.errorKind.name, t.number, t.child,
                                System.currentTimeMillis(), sourceType, t.extras, t.note,
                                t.origin, t.quality,
                                t.format, t.tag, 0
                            ))
                        }
                        // The list is sorted before the 200-item cap, so the cap keeps the first
                        // 200 in comparator order.
                        if (sources.size > 1) {
                            CollectionUtils3.sortWith(SortComparator(4), sources)
                        }
                        val recent = CollectionUtils.take(sources, 200)
                        val strJson = AppSettings.gson.toJson(recent, AppSettings.type)
                        AppSettings.sp.edit().let { it.putString("stable_sources", strJson); it.apply() }
                    } else {
                        ch.tv
                    }
                } catch (e: Exception) {
                    ch.tv
                }
            }
        }
        return Unit
    }
}
