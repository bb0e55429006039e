package app.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast

import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

import app.data.PlaybackSource
import app.network.HttpClientHolder
import app.model.GroupItem

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Observers are registered on every start; only a fresh start (no saved state) goes on to the
 * update check.
 */
suspend fun observeAndScheduleUpdateCheck(activity: MainActivity, savedInstanceState: Bundle?) {
    activity.viewModel.sourceLoaded.observe(activity, ObserverWrapper(0, ObserverLambda(activity, 3)))
    activity.viewModel.groups.liveData.observe(activity, ObserverWrapper(0, ObserverLambda(activity, 4)))
    if (savedInstanceState != null) return
    val sp = AppSettings.sp
    // A missing setting counts as enabled.
    if (!sp.getBoolean("show_update_version", true)) return
    // The activity may have closed during this suspension, so it is checked before the second 5 s
    // delay is posted, about 10 s in all.
    delay(5000L)
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.handler.postDelayed(
            DelayedStarter(activity, 0),
            5000L
        )
    }
}

suspend fun startupCase1(activity: MainActivity) {
    val r = withContext(Dispatchers.IO) { Authenticator2.verify(activity) }
    // Any status other than VALID ends the process, so handleResult only ever sees a valid
    // result.
    if (r.status != AuthStatus.VALID) {
        Toast.makeText(activity, R.string.auth_failed_retry, Toast.LENGTH_LONG).show()
        activity.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }
    Authenticator2.handleResult(activity, r)
}

suspend fun initializeViewModel(viewModel: PlaylistViewModel, activity: MainActivity) {
    viewModel.initialize(activity)
}

suspend fun mergeGroups(entries: List<Map.Entry<String, List<String>>>, viewModel: PlaylistViewModel) {
    // Groups are matched by name: an existing group has its items replaced. An unknown name is
    // appended with its index set to the current group count.
    for ((name, items) in entries) {
        val existing = viewModel.groups.list().find { it.name == name }
        if (existing != null) {
            existing.setItems(items)
        } else {
            val group = GroupItem(name, viewModel.groups.list().size)
            group.setItems(items)
            viewModel.groups.add(group)
        }
    }
    delay(100L)
}

suspend fun startupCase4(store: SourceStore) {
    store.viewModel.reload()
}

suspend fun startupCase5(store: SourceStore, systemIndexes: Set<Int>): String? {
    val p = store.prefs
    val dir = store.cacheDir
    val allPrefs = p.all
    val filteredPrefs = allPrefs.filter { it.key.startsWith("url_") }
    // A source counts only with a positive cache time and an existing cache file. A system source
    // counts only when its index is in systemIndexes.
    val availableSources = filteredPrefs.mapNotNullTo(ArrayList<Triple<String, Long, Boolean>>()) { (k, _) ->
        val hash = k.substring("url_".length)
        val timestamp = p.getLong("cache_time_$hash", 0)
        val cacheFile = File(dir, "cache_$hash")
        val isSystemSource = p.getBoolean("is_system_source_$hash", false)
        val systemIndex = if (isSystemSource) p.getInt("system_index_$hash", 0) else 0
        val isSystemSourceValid = isSystemSource && systemIndex in systemIndexes
        if (timestamp > 0 && cacheFile.exists() && (!isSystemSource || isSystemSourceValid)) Triple(hash, timestamp, isSystemSourceValid) else null
    }
    return if (availableSources.isEmpty()) {
        null
    } else {
        // Valid system sources sort first, and each part is newest first. For example (a,100,false),
        // (b,200,true), (c,300,false) gives b, c, a, so "b" is returned.
        availableSources.sortWith(
            Comparator { a, b ->
                when {
                    a.third && !b.third -> -1
                    !a.third && b.third -> 1
                    else -> b.second.compareTo(a.second)
                }
            }
        )
        val (hash, _, _) = availableSources.first()
        hash
    }
}

suspend fun fetchSourceText(source: PlaybackSource): Any? {
    // The URL is read on the caller's thread before the switch to IO.
    val s = source.url
    return withContext(Dispatchers.IO) { fetchText(s, HttpClientHolder.client()) }
}

suspend fun sendCrashLog(manager: CrashReporter, url: String) {
    CrashReporter.reportCrashLog(manager, url)
}
