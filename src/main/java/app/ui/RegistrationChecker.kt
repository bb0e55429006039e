/*
 * Asks the hosts in Utils.hosts, in random order, for the registration state of this device's
 * Android ID, and turns the comma-separated reply into an AuthCheckResult. An ID shorter than 15
 * characters, or an empty host list, ends the check before any request is made. The first host
 * that returns a successful response with a body decides the result. Any exception from a host
 * moves on to the next one, and NETWORK_ERROR is returned only when every host fails.
 */
package app.ui

import android.content.Context
import com.solvono.yourtv.Utils
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

class RegistrationChecker(private val context: Context) {

    /**
     * The request uses OkHttp's blocking execute, so the caller's dispatcher decides which thread
     * waits on the network.
     */
    suspend fun CoroutineScope.check(): AuthCheckResult {
        val client = Authenticator2.client
        val androidID = Authenticator2.getAndroidId(context)

        if (androidID.length < 15) {
            return AuthCheckResult(status = AuthStatus.NOT_REGISTERED, androidId = androidID)
        }

        if (Utils.hosts.isEmpty()) {
            return AuthCheckResult(AuthStatus.NETWORK_ERROR)
        }

        // shuffled returns a new list, so Utils.hosts keeps its order while each check spreads its
        // first attempt across hosts.
        val hosts = Utils.hosts.shuffled()
        for (host in hosts) {
            try {
                val url = "$host/pay-info?android_id=$androidID"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "YourTV@AptvPlayer/1.3.9")
                    .build()
                var doc = ""

                val response = client.newCall(request).execute()
                // Throwing here lands in the catch below, so a non-success status simply moves on
                // to the next host.
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code}")
                }
                doc = response.body?.string() ?: throw IOException("Empty response body")

                // The body is split into comma-separated "key:value" pieces, and a field is found
                // by prefix. A missing key yields null, and a piece with a leading space is not
                // matched. first_use_enabled counts as true only when its value is exactly "1".
                val docFormat = doc.split(",")
                var date = docFormat.find { it.startsWith("date:") }?.let { it.substringAfter("date:").trim() }
                val lastUse = docFormat.find { it.startsWith("last_use_at:") }?.let { it.substringAfter("last_use_at:").trim() }
                val reply = docFormat.find { it.startsWith("reply:") }?.let { it.substringAfter("reply:").trim() }
                val firstUseEnabled = docFormat.find { it.startsWith("first_use_enabled:") }
                    ?.let { it.substringAfter("first_use_enabled:").trim() } == "1"

                if (date != null && !date.isBlank()) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // An unparsable date becomes 0, which falls through to NOT_REGISTERED below
                    // but still carries lastUseStr and firstUseEnabled.
                    val expireDate = try { sdf.parse(date)?.time ?: 0L } catch (_: Exception) { 0L }

                    val lastUseStr = if (lastUse != null && !lastUse.isBlank()) {
                        try {
                            val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                            isoFmt.timeZone = TimeZone.getTimeZone("UTC")
                            val parsed = isoFmt.parse(lastUse) ?: throw Exception("Parse failed")
                            val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            // last_use_at is parsed as UTC and shown as a yyyy-MM-dd day in the
                            // device's time zone. Any parse failure gives an empty string.
                            outFmt.timeZone = TimeZone.getDefault()
                            outFmt.format(parsed).also {
                                TimeZone.getDefault().id
                            }
                        } catch (e: Exception) {
                            e.message
                            ""
                        }
                    } else ""

                    // The expiry is compared with the current UTC time in milliseconds. A later
                    // expiry means VALID, any other positive time means EXPIRED, and 0 means
                    // NOT_REGISTERED.
                    return when {
                        expireDate > Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis ->
                            AuthCheckResult(AuthStatus.VALID, date, androidID, reply, lastUseStr, firstUseEnabled)
                        expireDate > 0L ->
                            AuthCheckResult(AuthStatus.EXPIRED, date, androidID, reply, lastUseStr, firstUseEnabled)
                        else ->
                            AuthCheckResult(
                                status = AuthStatus.NOT_REGISTERED,
                                androidId = androidID,
                                lastUseDate = lastUseStr,
                                firstUseEnabled = firstUseEnabled
                            )
                    }
                } else {
                    // A missing or blank date returns NOT_REGISTERED without reply, last-use or
                    // first-use fields, and other hosts are not asked.
                    return AuthCheckResult(status = AuthStatus.NOT_REGISTERED, androidId = androidID)
                }
            } catch (_: Exception) {
                // try next host
            }
        }

        // Reached only when every host threw.
        return AuthCheckResult(AuthStatus.NETWORK_ERROR)
    }
}
