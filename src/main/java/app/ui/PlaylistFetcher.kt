/*
 * Fetches playlist text for a named source from the server's /m3u endpoint over HttpURLConnection.
 * It returns the body on HTTP 200, and null for an empty body, a 404 or any other status.
 */
package app.ui

import java.net.URL
import java.net.URLEncoder
import java.net.HttpURLConnection

class PlaylistFetcher(
    private val sourceName: String,
    private val apiKey: String,
    private val requestTime: Long
) {
    suspend fun fetch(): String? {
        // Encoded so the name stays a single path segment of the request URL.
        val encodedSource = URLEncoder.encode(sourceName, "UTF-8")
        val url = URL("${AppSettings.serverUrlOr(AuthRepository.PLAYLIST_API)}/m3u/$encodedSource")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-API-Key", apiKey)
        conn.setRequestProperty("Accept", "application/octet-stream, application/json")
        conn.setRequestProperty("User-Agent", "AptvPlayer/1.3.9")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        try {
            val code = conn.responseCode

            when (code) {
                200 -> {
                    val contentLength = conn.contentLength

                    // A Content-Length of 0 returns null without reading, while -1 (unknown
                    // length) still reads the body.
                    if (contentLength == 0) {
                        return null
                    }

                    val content = conn.inputStream.bufferedReader().use { it.readText() }

                    return if (content.isNotEmpty()) {
                        content
                    } else {
                        null
                    }
                }

                404 -> {
                    return null
                }
            }

            // Other statuses read and discard the error body before returning null. Exceptions
            // from responseCode or reading reach the caller after disconnect runs.
            conn.errorStream?.bufferedReader()?.use { it.readText() }

            return null

        } finally {
            conn.disconnect()
        }
    }
}
