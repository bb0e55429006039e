/*
 * Runs a NanoHTTPD server on PORT. Any request that is not a POST gets assets/index.html, whatever
 * its path. A POST has its body parsed into the "postData" entry. handle then picks the request
 * class by URI and returns the reply text, which is wrapped as {"message": ...}. Source adds and
 * channel imports run to the end on the server thread. Removals and settings changes are posted to
 * the main thread, so their reply only says the request was queued.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import app.data.GsonProvider
import app.data.ReqSettings
import app.data.ReqSourceAdd
import app.data.ReqTextImport
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.data.ReqSources
import fi.iki.elonen.NanoHTTPD
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * The app's own web server for configuring it from a phone: GET serves the page (assets/index.html),
 * POST /api/... takes the JSON of one request class and replies {"message": what happened}.
 */
class SimpleServer(private val activity: MainActivity) : NanoHTTPD(PORT) {
    /**
     * serve runs on NanoHTTPD's worker threads; view-model and settings updates are posted through
     * this to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST) {
            val page = activity.assets.open("index.html").bufferedReader().use { it.readText() }
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page)
        }
        val files = HashMap<String, String>()
        var status = Response.Status.OK
        val message = try {
            // For a non-form body, NanoHTTPD puts the raw text under "postData"; a missing entry
            // becomes an empty string.
            session.parseBody(files)
            handle(session.uri, files["postData"] ?: "")
        } catch (e: Exception) {
            // Only a thrown exception gives 400. Replies such as "not set" or "Unknown request"
            // keep status OK.
            status = Response.Status.BAD_REQUEST
            "Error: ${e.message}"
        }
        return newFixedLengthResponse(status, "application/json; charset=utf-8", GsonProvider.gson.toJson(mapOf("message" to message)))
    }

    private fun handle(uri: String, json: String): String {
        val gson = GsonProvider.gson
        return when (uri) {
            "/api/source/add" -> {
                val req = gson.fromJson(json, ReqSourceAdd::class.java)
                try {
                    // runBlocking holds the request until the save ends; a failure there becomes
                    // reply text, still with status OK.
                    runBlocking { SourceSaveCoroutine(activity.viewModel, req.uri, req, false, req.id, false, false).invoke() }
                    "Source added: ${req.uri}"
                } catch (e: Exception) {
                    "Source not added: ${e.message}"
                }
            }
            "/api/channels/import" -> {
                val req = gson.fromJson(json, ReqTextImport::class.java)
                val ok = Ref.BooleanRef()
                // The lambda sets ok, and the reply is chosen from it after runBlocking returns.
                runBlocking { SyncTaskLambda(2, req.content, activity.viewModel, ok, req).invoke(this) }
                if (ok.element) "Channels imported" else "Channel import failed"
            }
            "/api/source/remove" -> {
                // A missing id throws, and serve turns it into 400. The task gets the whole JSON,
                // not just the id.
                val id = (gson.fromJson(json, ReqSources::class.java).id as String?) ?: throw IllegalArgumentException("no id given")
                main.post(SourceUpdateTask(json, activity.viewModel, 0))
                "Source removal requested: $id"
            }
            "/api/settings/epg" -> {
                val epg = gson.fromJson(json, ReqSettings::class.java).epg
                main.post(SourceUpdateTask(json, activity.viewModel, 1))
                // The task is posted whether or not epg is present; the reply only reports which.
                if (epg != null) "Default EPG set: $epg" else "Default EPG not set: no epg given"
            }
            "/api/settings/channel" -> {
                val channel = gson.fromJson(json, ReqSettings::class.java).channel
                main.post(DefaultSettingSaver(json, 0))
                // A channel of 0 counts as set; -1 or an absent channel gives the "not set" reply,
                // though the saver is still posted.
                if (channel != null && channel > -1) "Default channel set: $channel" else "Default channel not set: no valid channel given"
            }
            "/api/settings/proxy" -> {
                val proxy = gson.fromJson(json, ReqSettings::class.java).proxy
                main.post(DefaultSettingSaver(json, 1))
                if (proxy != null) "Proxy set: $proxy" else "Proxy not set: no proxy given"
            }
            else -> "Unknown request: $uri"
        }
    }

    companion object {
        /**
         * SettingsFragment also uses this when it shows the server's address.
         */
        const val PORT = 34567
    }
}
