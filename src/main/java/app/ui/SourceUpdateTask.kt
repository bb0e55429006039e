/*
 * Applies one JSON request to the playlist view model, with type choosing the request kind. Type 0
 * parses ReqSources and removes the source with that ID. Every other type parses ReqSettings and
 * stores its EPG setting. Removing a source replaces and saves the list, publishes the removed
 * index with the version, deletes the cache file, and broadcasts the expiry intent so the menu
 * drops the source and reloads.
 */
package app.ui

import com.solvono.yourtv.R
import com.solvono.yourtv.data.ReqSources

import app.data.GsonProvider
import app.data.ReqSettings
import android.content.Intent
import java.io.File

class SourceUpdateTask(
    val json: String,
    val host: PlaylistViewModel,
    val type: Int,
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                val value = GsonProvider.gson.fromJson(json, ReqSources::class.java)
                // An empty ID removes nothing and gives no toast or broadcast.
                if (value.id.isNotEmpty()) {
                    // Remove the source with the requested ID
                    val id = value.id

                    val sources = host.sources
                    if (sources.list().isNotEmpty()) {
                        // Only the first match is removed. For example, with IDs [a, b, a] and ID
                        // a, index 0 goes and the second a stays.
                        val index = sources.list().indexOfFirst { it.id == id }
                        if (index != -1) {
                            // The list is replaced with a copy that lacks the entry, then saved.
                            // Observers are then given the removed index and the current counter
                            // version, which is bumped afterwards.
                            val operation =
                                {
                                    val copy = sources.list().toMutableList()
                                    copy.removeAt(index)
                                    sources.items.value = copy
                                    AppSettings.saveSources(
                                        GsonProvider.gson.toJson(sources.list(), GsonProvider.sourceListType) ?: "",
                                    )
                                    sources.removed.value = Pair(index, sources.version)
                                    sources.version++
                                    // Its URL and cache go as with the menu's Delete (AppEventReceiver type 0).
                                    File(host.context.filesDir, "cache_$id").delete()
                                    host.context.sendBroadcast(Intent("com.sample.yourtv.TEST_CODE_EXPIRED")
                                        .setPackage(host.context.packageName)
                                        .putStringArrayListExtra("deleted_cache_files", arrayListOf(id))
                                        .putExtra("active_source", host.prefs.getString("active_source", "")))
                                }
                            // The broadcast stays within this app's package. It carries no
                            // expired_codes extra, which the receiver reads as an empty list.
                            operation()
                        }
                    }
                }
            }

            else -> {
                val request = GsonProvider.gson.fromJson<ReqSettings>(json, ReqSettings::class.java)
                val epg = request.epg
                // A request without epg leaves the stored setting unchanged and shows only the
                // failure toast.
                if (epg != null) {
                    AppSettings.sp.edit().apply {
                        putString("epg", epg)
                        apply()
                    }
                    // apply() updates the in-memory preferences at once, so the new value is set
                    // before updateEpg runs.
                    host.updateEpg()
                    ToastUtil.showToast(R.string.default_epg_set_success)
                } else {
                    ToastUtil.showToast(R.string.default_epg_set_failure)
                }
            }
        }
    }
}
