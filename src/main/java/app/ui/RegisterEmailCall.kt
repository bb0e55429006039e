package app.ui

import app.network.HttpClientHolder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Posts the email to the registration endpoint; true when the server accepts it. Blocking: run on IO. */
class RegisterEmailCall(private val email: String, private val endpoint: String) {
    fun invoke(): Boolean = try {
        val body = JSONObject().put("email", email).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(endpoint).post(body).header("User-Agent", "YourTV@AptvPlayer/1.3.9").build()
        HttpClientHolder.client().newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
