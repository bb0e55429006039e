package app.ui

import app.network.HttpClientHolder
import com.solvono.yourtv.Utils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads a crash log to the first of the maker's servers that takes it. Blocking: run on IO. */
class SendCrashLogAction(private val log: String) {
    fun invoke(): Boolean {
        for (server in Utils.hosts.shuffled()) {
            try {
                val request = Request.Builder().url("$server/crash-log")
                    .post(log.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                    .header("User-Agent", "YourTV@AptvPlayer/1.3.9")
                    .build()
                HttpClientHolder.client().newCall(request).execute().use { if (it.isSuccessful) return true }
            } catch (e: Exception) {
            }
        }
        return false
    }
}
