/*
 * Runs one small task chosen by caseIndex, and each case casts payload to its own type. The cases
 * are: fall back to another channel, read a file, refresh a menu, look up pay info across hosts,
 * clear a loading flag, read the IPTV video size, count failures of a stable source, report
 * progress 100, or, for any other index, run an HTTP request. The result comes back as Any?. It is
 * Unit when a case yields nothing and null when a lookup finds nothing.
 */
package app.ui

import android.util.Log
import android.widget.Toast
import app.data.ErrorKind
import app.data.SourceType
import app.model.Channel
import app.network.HttpClientHolder
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.Utils
import com.solvono.yourtv.data.TV
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

class SourceTasks(val caseIndex: Int, val payload: Any?) {
    suspend fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
        // Falls back in this order: the stable source with the smallest id, then the next channel
        // from findNext(false), then a long error toast.
        0 -> run {
        val switcher = payload as PlaybackController
        val stable = AppSettings.stableSources()
            .minByOrNull { it.id }
        if (stable != null) {
            // ErrorKind.valueOf throws IllegalArgumentException if the stored errorKind names no
            // constant.
            val fallbackTv = TV(
                stable.name, stable.title, stable.description, stable.logo,
                stable.image, stable.uris, stable.videoIndex,
                stable.headers, stable.group,
                ErrorKind.valueOf(stable.errorKind),
                stable.number, stable.child, stable.extras,
                stable.note, stable.origin,
                stable.quality, stable.format,
                stable.id, stable.tag
            )
            // The channel is marked, prepared and set to its first source before it becomes
            // current and is played.
            val fallbackCh = Channel(fallbackTv).apply {
                isStable.set(AppSettings.isStableSource(stable.id))
                prepare()
                selectSource(0)
            }
            switcher.viewModelProvider().channels.setCurrent(fallbackCh)
            switcher.switchChannel(fallbackCh, true)
            Log.d("AutoSwitch", "回退到稳定源: ${fallbackCh.tv.name}")
        } else {
            val nextChannel = switcher.viewModelProvider().channels.findNext(false)
            if (nextChannel != null) {
                // The failed flag is cleared before the channel becomes current and is switched
                // to.
                nextChannel.setFailed(false)
                switcher.viewModelProvider().channels.setCurrent(nextChannel)
                switcher.switchChannel(nextChannel, true)
                Log.d("AutoSwitch", "回退到下一个频道: ${nextChannel.tv.name}")
            } else {
                // requireContext throws if the fragment is no longer attached.
                Toast.makeText(
                    switcher.fragment.requireContext(),
                    ToastUtil.getString(R.string.play_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        Unit
    }
        1 -> run {
        (payload as File).readText()
    }
        2 -> {
        val fragment = payload as MenuFragment
        fragment.reload()
        fragment.updateViews()
        Unit
    }
        // Tries each host in order and returns the first trimmed, non-empty body from a 200
        // response. A non-200 status, a blank body or an exception moves on to the next host, and
        // the result is null when every host fails.
        3 -> run {
        val androidId = payload as String
        val serverList = Utils.hosts
        for (server in serverList) {
            try {
                val conn = URL("$server/pay-info?android_id=$androidId").openConnection() as HttpURLConnection
                // Each host may take up to 5 s to connect and 5 s to read, so a full failing pass
                // can take about 10 s per host.
                conn.requestMethod = "GET"; conn.connectTimeout = 5000; conn.readTimeout = 5000
                conn.setRequestProperty("User-Agent", "YourTV@AptvPlayer/1.3.9")
                conn.setRequestProperty("Referer", "http://localhost:34567/")
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { r -> r.readText() }
                        .trim().let { if (it.isNotEmpty()) return it }
                } else Log.w("SourcePermissionManager", "从 $server 获取失败，状态码: $code")
            } catch (e: Exception) {
                Log.w("SourcePermissionManager", "从 $server 尝试失败: ${e.message}")
            }
        }
        null
    }
        // postValue lets this run from a background thread; the observer sees false later, on the
        // main thread.
        4 -> run {
        (payload as SourceStore).viewModel.loading.postValue(false)
        Unit
    }
        5 -> run {
        val activity = (payload as ChannelInfoFragment).requireActivity()
        val player = (activity as MainActivity).playerFragment
        val ch = player.channel
        val sourceType = ch?.tv?.sourceType
        // Returns e.g. "1920x1080" only for IPTV with a known positive size; any other type, or a
        // zero size, gives null.
        if (sourceType == SourceType.IPTV) {
            val vs = player.player.videoSize
            if (vs != null && vs.width > 0 && vs.height > 0) "${vs.width}x${vs.height}" else null
        } else null
    }
        // Counts a failure against the matching stable source. For example, failCount 1 becomes 2
        // and is saved, while 3 becomes 4 and the source is removed. Either way the whole list is
        // rewritten under stable_sources, no match changes nothing, and errors are swallowed.
        6 -> run {
        val badChannel = payload as Channel
        try {
            val sources = AppSettings.stableSources().toMutableList()
            val idx = sources.indexOfFirst { it.id == badChannel.tv.id }
            if (idx != -1) {
                val source = sources[idx]
                val newCount = source.failCount + 1
                if (newCount >= 4) {
                    sources.removeAt(idx)
                    AppSettings.sp.edit().putString("stable_sources", AppSettings.gson.toJson(sources, AppSettings.sourceListType)).apply()
                } else {
                    sources[idx] = source.copy(failCount = newCount)
                    AppSettings.sp.edit().putString("stable_sources", AppSettings.gson.toJson(sources, AppSettings.sourceListType)).apply()
                }
            }
        } catch (e: Exception) {
            // no-op
        }
    }
        // Reports completion to the callback as the value 100.
        7 -> {
        (payload as (Int) -> Unit).invoke(100)
        Unit
    }
        else -> HttpClientHolder.client().newCall(payload as Request).execute()
    }
    }
}
