/*
 * Posts the device's android ID and app version as JSON to each known host in random order until
 * one accepts, then records the upload time in preferences.
 */
package app.ui

import android.content.SharedPreferences
import androidx.lifecycle.LifecycleOwner
import com.solvono.yourtv.Utils
import okhttp3.MediaType.Companion.toMediaType
import app.network.HttpClientHolder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DeviceIdUploader(private val lifecycleOwner: LifecycleOwner, private val androidId: String, private val appVersion: String, private val prefs: SharedPreferences) {

    suspend fun upload() {
        // Copied into a new mutable list so the shuffle below leaves Utils.hosts unchanged.
        val servers = Utils.hosts.toMutableList()
        val client = HttpClientHolder.client()
        val json = JSONObject().apply {
            put("android_id", androidId)
            put("version", appVersion)
        }
        // One body is built here and reused for every host attempt.
        val body = json.toString().toRequestBody("application/json".toMediaType())

        // 随机打乱服务器顺序
        servers.shuffle()

        // A non-success response is closed and the next host tried, and exceptions are dropped the
        // same way; if every host fails, nothing is stored.
        for (server in servers) {
            try {
                val request = Request.Builder()
                    .url("$server/log-android-id")
                    .post(body)
                    .header("User-Agent", "YourTV@AptvPlayer/1.3.9")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // Stored as epoch milliseconds only after a 2xx response; the return then
                        // skips the remaining hosts.
                        prefs.edit().putLong("last_all_devices_upload", System.currentTimeMillis()).apply()
                        return
                    }
                }
            } catch (e: Exception) {
            }
        }
        // 提交失败
    }
}
