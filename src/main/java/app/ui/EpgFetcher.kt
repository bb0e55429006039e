/*
 * Downloads an EPG from one URL and hands the body stream to StartupTask on the IO dispatcher,
 * setting the shared loaded ref when that call returns true.
 */
package app.ui

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import app.network.HttpClientHolder
import okhttp3.Request

// 处理结果为true时将loaded置为true
class EpgFetcher(private val url: String, private val viewModel: PlaylistViewModel, private val loaded: Ref.BooleanRef) {

    suspend fun fetch() {
        try {
            val req = Request.Builder().url(url).build()
            // execute() blocks on the caller's dispatcher; use closes the response, and with it
            // the stream, after parsing finishes.
            HttpClientHolder.client().newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.byteStream()?.let {
                        val parsed = withContext(Dispatchers.IO) { StartupTask(2, null, it, viewModel)() }

                        // A non-Boolean result would throw here and land in the catch below.
                        if (parsed as Boolean) {
                            loaded.element = true
                        }
                    } ?: Log.e("MainViewModel", "EPG ${url} response body is null")
                } else {
                    Log.e("MainViewModel", "EPG ${url} ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // Every failure is only logged; loaded keeps its previous value.
            Log.e("MainViewModel", "EPG ${url} error")
        }
    }
}
