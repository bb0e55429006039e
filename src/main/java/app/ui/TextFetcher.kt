package app.ui

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

internal suspend fun fetchText(
    source: String,
    client: OkHttpClient,
): String {
    // Drops the URL fragment and downloads the body; a body made only of hex
    // digits, over one or more lines, comes back with all whitespace removed, anything else verbatim.
    val url = source.substringBefore('#')
    // execute() blocks the calling thread; this function does not switch dispatchers itself.
    val response =
        client.newCall(
            Request
                .Builder()
                .url(url)
                .header("User-Agent", "AptvPlayer/1.3.9")
                .header("Accept", "text/plain,*/*")
                .header("Connection", "keep-alive")
                .build(),
        ).execute()
    // Any non-2xx status throws, e.g. "HTTP 404".
    if (!response.isSuccessful) {
        response.close()
        throw IOException("HTTP ${response.code}")
    }
    val text = response.body?.string() ?: throw IOException("Empty response body")
    // Hex detection uses the trimmed text, e.g. "0a1B\n2c\n" becomes "0a1B2c".
    return if (text.trim().matches(Regex("^[0-9a-fA-F\\s]+$"))) {
        text.trim().replace(Regex("[\\r\\n\\s]+"), "")
    } else {
        text
    }
}
