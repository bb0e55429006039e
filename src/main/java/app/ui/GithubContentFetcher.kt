/*
 * Makes one GET and returns the status with the response or error body read as UTF-8. With a proxy
 * config, the connection goes through that SOCKS proxy, and its credentials come from the
 * process-wide default Authenticator for the call.
 */
package app.ui

import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/** GET of a GitHub contents-API URL with a token: (status code, body or error body). */
class GithubContentFetcher(
    private val url: String,
    private val token: String,
    private val proxy: ProxyConfig?,
) {
    fun invoke(): Pair<Int, String?> {
        if (proxy != null) Authenticator.setDefault(ProxyAuthenticator(proxy))
        try {
            val connection = (if (proxy != null) {
                URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxy.host, proxy.port)))
            } else URL(url).openConnection()) as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "token $token")
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
            connection.setRequestProperty("User-Agent", "AptvPlayer/1.3.9")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Reading responseCode sends the request. A connection failure throws out of invoke,
            // yet the finally still clears the Authenticator.
            val code = connection.responseCode
            // The error stream can be null, and then the body is null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } finally {
            if (proxy != null) Authenticator.setDefault(null)
        }
    }
}
