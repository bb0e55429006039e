package app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.data.EpgProgramme
import app.data.PlaybackSource
import app.data.ReqSourceAdd
import app.data.SourceType
import app.model.Channel
import app.model.GroupItem
import app.ui.util.PlaylistConverter
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.data.TV
import java.io.File
import java.io.IOException
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one view model: the loaded playlist (channels and groups), the current channel, the
 * playlist sources and their cache ("cache_<id>" files, "url_<id>" prefs in "SourceCache"), the
 * programme guide and the logo cache.
 */
class PlaylistViewModel(application: Application) : AndroidViewModel(application) {
    val context: Context get() = getApplication()

    /** The channel playing; MainActivity and the player observe it. */
    @JvmField
    val currentChannel = MutableLiveData<Channel>()

    /** A channel whose state changed (restored, EPG filled). */
    val channelUpdates = MutableLiveData<Channel>()

    /** True until the saved stable source has been restored at start (MainActivity.onCreate). */
    @Volatile
    var restoring = true

    val channels = ChannelList()

    val groups = GroupModel()

    /** The playlist sources the remote-settings page and the sources list show. */
    val sources = SourcesModel()

    val loading = MutableLiveData(false)

    /** Set to true each time a playlist has been loaded into channels and groups. */
    val sourceLoaded = MutableLiveData<Boolean>()

    val updater = Updater()

    /** The matched programme guide, keyed by lower-cased channel name. */
    val cacheEPG: File get() = File(context.filesDir, "epg.json")

    /** The logo cache the application builds. */
    val imageHelper: SourceStore get() = getApplication<YourTVApplication>().imageHelper

    /** Source permissions; built by [initialize]. */
    lateinit var sourcePermissionManager: SourceStore

    val prefs: SharedPreferences = application.getSharedPreferences("SourceCache", Context.MODE_PRIVATE)

    private var epgUrl = ""

    /** Completes when the first load at start has ended, loaded or not. */
    val initialized = kotlinx.coroutines.Job()

    suspend fun initialize(activity: MainActivity) {
        sourcePermissionManager = SourceStore(activity, prefs, AppSettings.sp, context.filesDir, this)
        reload()
        initialized.complete()
    }

    /** Loads the active source: its cache when there is one, else from its URL, else the configured list. */
    suspend fun reload() {
        loading.postValue(true)
        try {
            val id = prefs.getString("active_source", null)?.takeIf { it.isNotEmpty() }
            val cache = File(context.filesDir, "cache_$id")
            val url = id?.let { prefs.getString("url_$it", null) }
            when {
                id != null && cache.exists() -> {
                    val text = withContext(Dispatchers.IO) { cache.readText() }
                    withContext(Dispatchers.Main) { loadSource(text, null, url ?: "cache://$id", id) }
                }
                id != null && url != null -> refresh(id, url, prefs.getString("source_type_$id", "user") ?: "user",
                    prefs.getBoolean("is_system_source_$id", false), null,
                    if (prefs.contains("system_index_$id")) prefs.getInt("system_index_$id", 0) else null)
                AppSettings.getSourceUrl().isNotEmpty() -> addSource(ReqSourceAdd("config", AppSettings.getSourceUrl()))
                // The built-in default ("config_auto_load"): the maker's source list, one URL a line, each a system
                // source numbered from 1; source 1, the default source, is added last and so stays active.
                AppSettings.isDefaultEnabled() -> (coroutineScope { ConfigFetchCoroutine(this@PlaylistViewModel, 0, 0)(this) } as String)
                    .lines().map { it.trim() }.filter { it.isNotEmpty() }.withIndex().reversed().forEach { (i, url) ->
                        runCatching { addSource(ReqSourceAdd("system_${i + 1}", url, fromSystem = true, systemIndex = i + 1)) }
                            .onFailure { app.util.ResultUtils.logError(it) }
                    }
            }
        } catch (e: Exception) {
            app.util.ResultUtils.logError(e)
        } finally {
            loading.postValue(false)
        }
    }

    /**
     * Shows [text] (M3U, TXT or JSON list) as the channels and groups of source [id]. [epg], when
     * given, is the guide URL to use instead of the playlist's x-tvg-url. Empty text clears them.
     */
    fun loadSource(text: String, epg: String?, url: String, id: String) {
        val tvs = parseM3u(PlaylistConverter.toM3u(context, text))
        if (epg != null) epgUrl = epg
        // The sources list marks the loaded source as the active one.
        sources.checked = sources.list().indexOfFirst { it.id == id }
        channels.clear()
        // A channel's id tells it apart from the channels of other playlists ("stable_sources" records match by it).
        tvs.forEach { it.id = "$id\n${it.group}\n${it.name}".hashCode(); channels.add(Channel(it)) }
        val byGroup = LinkedHashMap<String, MutableList<String>>()
        // Group 0, "All channels", holds every channel of the list.
        if (tvs.isNotEmpty()) byGroup[context.getString(R.string.all_channels)] = tvs.mapTo(ArrayList()) { it.name }
        tvs.forEach { byGroup.getOrPut(it.group) { ArrayList() }.add(it.name) }
        groups.replace(byGroup.entries.mapIndexed { i, (name, names) -> GroupItem(name, i).apply { setItems(names) } })
        // The channel that plays belongs to the list shown: a restored channel or one of another list gives way to
        // this list's own entry for it, else to the default channel.
        val current = currentChannel.value
        if (channels.isNotEmpty() && (current == null || current !in channels)) {
            val number = AppSettings.sp.getInt("channel", 0)
            selectChannel(channels.firstOrNull { it.tv.id == current?.tv?.id }
                ?: channels.firstOrNull { it.tv.number == number } ?: channels[0])
        }
        sourceLoaded.value = true
        if (channels.isNotEmpty()) viewModelScope.launch {
            loadEpg()
            LogoPreloadTask(this@PlaylistViewModel).run()
        }
    }

    /** Fetches [config]'s playlist, caches it as cache_<id> with its prefs, makes it active and shows it. */
    suspend fun addSource(config: ReqSourceAdd) {
        val text = ChannelListLoader(this, arrayListOf(config.uri)).load().first
            ?: throw IOException("No channels at ${config.uri}")
        val id = config.id
        withContext(Dispatchers.IO) { File(context.filesDir, "cache_$id").writeText(text) }
        prefs.edit().apply {
            putString("url_$id", config.uri)
            putLong("cache_time_$id", System.currentTimeMillis())
            putString("source_type_$id", if (config.fromSystem) "system" else "user")
            putBoolean("is_system_source_$id", config.fromSystem)
            config.systemIndex?.let { putInt("system_index_$id", it) }
            putString("active_source", id)
            apply()
        }
        withContext(Dispatchers.Main) {
            sources.add(config)
            loadSource(text, null, config.uri, id)
        }
    }

    /** Downloads source [id] again from [url] and shows it. */
    suspend fun refresh(id: String, url: String, type: String, fromSystem: Boolean, userAgent: String?, systemIndex: Int?) {
        addSource(ReqSourceAdd(id, url, userAgent, fromSystem || type == "system", systemIndex))
    }

    /** Imports pasted playlist text as a new source; false when it holds no channel. */
    suspend fun importChannels(content: String, file: File?, name: String, url: String, userAgent: String): Boolean {
        val m3u = PlaylistConverter.toM3u(context, content)
        if (parseM3u(m3u).isEmpty()) return false
        val id = "import_" + System.currentTimeMillis()
        withContext(Dispatchers.IO) { (file ?: File(context.filesDir, "cache_$id")).writeText(m3u) }
        prefs.edit().putString("url_$id", url.ifEmpty { name.ifEmpty { id } })
            .putLong("cache_time_$id", System.currentTimeMillis())
            .putString("source_type_$id", "user").putString("active_source", id).apply()
        withContext(Dispatchers.Main) { loadSource(m3u, null, url, id) }
        return true
    }

    fun selectChannel(channel: Channel) {
        val group = groups.list().indexOfFirst { it.name == channel.tv.group }
        if (group >= 0) groups.setCurrent(group)
        if (currentChannel.value !== channel) currentChannel.value = channel
    }

    fun channelsOf(group: GroupItem): List<Channel> = if (group.index == 0) channels else channels.filter { it.tv.group == group.name }

    /** Matches parsed guide programmes to the channels and caches them. */
    suspend fun load(epg: TreeMap<String, List<EpgProgramme>>) = runCase(epg, 2)

    /** Applies the cached guide. */
    suspend fun load(epg: Map<String, List<EpgProgramme>>) = runCase(epg, 3)

    @Suppress("UNCHECKED_CAST")
    private suspend fun runCase(arg: Any?, case: Int) = coroutineScope {
        (SuspendTasks(this@PlaylistViewModel, arg, null, case) as suspend CoroutineScope.() -> Unit).invoke(this)
    }

    /** The activity that last cleared the cached files (CacheVersionCheckCoroutine). */
    var owner: Any? = null

    /** Reads the guide again after the "epg" setting changed (SourceUpdateTask). */
    fun updateEpg() {
        viewModelScope.launch { loadEpg() }
    }

    /** The cached guide first, then each guide URL in turn until one is read. */
    private suspend fun loadEpg() {
        if (cacheEPG.exists()) {
            val json = withContext(Dispatchers.IO) { cacheEPG.readText() }
            StartupTask(3, null, json, this)()
        }
        val done = Ref.BooleanRef()
        val urls = (AppSettings.sp.getString("epg", null)?.takeIf { it.isNotEmpty() } ?: epgUrl)
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        for (url in urls) {
            withContext(Dispatchers.IO) { EpgFetcher(url, this@PlaylistViewModel, done).fetch() }
            if (done.element) break
        }
    }

    /** #EXTM3U text -> channels: tvg-name, tvg-logo, group-title and the URL lines under each entry. */
    private fun parseM3u(text: String): List<TV> {
        val result = ArrayList<TV>()
        val byNameAndGroup = HashMap<Pair<String, String>, TV>()
        var pending: TV? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTM3U") ->
                    EPG_URL_ATTR.find(line)?.groupValues?.get(1)
                        ?.takeIf { it.isNotEmpty() }?.let { epgUrl = it }
                line.startsWith("#EXTINF") -> {
                    fun attr(key: Regex) = key.find(line)?.groupValues?.get(1) ?: ""
                    val title = line.substringAfterLast(",", "").trim()
                    pending = TV(name = attr(NAME_ATTR).ifEmpty { title }, title = title, logo = attr(LOGO_ATTR),
                        group = attr(GROUP_ATTR))
                }
                line.isEmpty() || line.startsWith("#") -> {}
                else -> pending?.let { tv ->
                    val source = if (line.startsWith("webview://")) PlaybackSource(line.removePrefix("webview://"), SourceType.WEBVIEW)
                    else PlaybackSource(line, SourceType.IPTV)
                    val same = if (tv.uris.isEmpty()) byNameAndGroup[tv.name to tv.group] else null
                    if (same != null) {
                        same.uris = same.uris + source
                    } else {
                        if (tv.uris.isEmpty()) {
                            tv.number = result.size + 1
                            result.add(tv)
                            byNameAndGroup[tv.name to tv.group] = tv
                        }
                        tv.uris = tv.uris + source
                    }
                }
            }
        }
        return result
    }

    /** The loaded channels in playlist order. */
    inner class ChannelList : ArrayList<Channel>() {
        /** The channel after (or, with [reverse], before) the current one, wrapping around. */
        fun findNext(reverse: Boolean): Channel? {
            if (isEmpty()) return null
            val i = indexOf(currentChannel.value)
            return this[((if (reverse) i - 1 else i + 1) + size) % size]
        }

        fun setCurrent(channel: Channel) = selectChannel(channel)
    }

    /** The channel groups the menu shows and which of them is current. */
    class GroupModel {
        private val items = ArrayList<GroupItem>()
        private var current = -1
        val liveData = MutableLiveData<List<GroupItem>>()

        /** Set when the default source is on and nothing is loaded. */
        var isEmptyDefault = false

        fun list(): List<GroupItem> = items
        fun size(): Int = items.size
        fun current(): GroupItem? = items.getOrNull(current)
        fun groupPosition(): Int = current
        fun setCurrent(position: Int) {
            current = position
        }

        fun add(item: GroupItem) {
            items.add(item)
            liveData.postValue(items.toList())
        }

        fun replace(list: List<GroupItem>) {
            items.clear()
            items.addAll(list)
            current = if (items.isEmpty()) -1 else 0
            liveData.postValue(items.toList())
        }
    }

    /** The playlist sources ("sources" setting, ReqSourceAdd records). */
    class SourcesModel {
        val items = MutableLiveData<List<ReqSourceAdd>>(AppSettings.playlistSources())

        /** (removed position, version) after a source is removed. */
        val removed = MutableLiveData<Pair<Int, Int>>()

        /** Position of a changed source. */
        val changed = MutableLiveData<Int>()

        /** Position of an added source. */
        val added = MutableLiveData<Int>()

        /** Bumped on every removal. */
        var version = 0

        /** Position of the active source, -1 for none. */
        var checked = -1

        fun list(): List<ReqSourceAdd> = items.value ?: emptyList()
        fun size(): Int = list().size

        fun add(source: ReqSourceAdd) {
            val list = list()
            val i = list.indexOfFirst { it.id == source.id }
            if (i >= 0) {
                checked = i
                return
            }
            items.value = list + source
            AppSettings.saveSources(AppSettings.gson.toJson(list + source, app.data.GsonProvider.sourceListType))
            checked = list.size
            added.postValue(list.size)
        }
    }

    inner class Updater {
        suspend fun update() = reload()
    }
}

private val EPG_URL_ATTR = Regex("(?:x-tvg-url|url-tvg)=\"([^\"]*)\"")
private val NAME_ATTR = Regex("tvg-name=\"([^\"]*)\"")
private val LOGO_ATTR = Regex("tvg-logo=\"([^\"]*)\"")
private val GROUP_ATTR = Regex("group-title=\"([^\"]*)\"")
