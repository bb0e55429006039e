/*
 * Runs one of three background jobs, chosen by mode, with the untyped constructor arguments cast
 * per mode. Mode 0 uploads a byte body with an authenticated HTTP PUT, optionally through a SOCKS
 * proxy, and returns the status with any error text. Mode 1 copies a bundled asset into the logo
 * directory and records it in the store's cache. Other modes import channels and write the outcome
 * into a shared boolean reference, showing a toast on failure.
 */
package app.ui

import com.solvono.yourtv.R

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.nio.charset.Charset

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class SyncTaskLambda(private val mode: Int, private val text: String, private val extra: Any, private val source: Any?, private val data: Any) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Any {
        when (this.mode) {
            0 -> {
                // Without a proxy (null) the PUT goes direct.
                val proxyConfig = this.source as ProxyConfig?
                // This sets the process-wide default authenticator; it is cleared once the reply is read.
                if (proxyConfig != null) Authenticator.setDefault(ProxyAuthenticator(proxyConfig))
                try {
                // The proxy is SOCKS, with the host and port taken from the config.
                val proxy = proxyConfig?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress(it.host, it.port)) } ?: Proxy.NO_PROXY
                val url = URL(this.extra as String)
                val connection = url.openConnection(proxy) as HttpURLConnection
                connection.requestMethod = "PUT"
                // The text argument is sent as a token in the Authorization header.
                connection.setRequestProperty("Authorization", "token " + this.text)
                connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("User-Agent", "AptvPlayer/1.3.9")
                // Connecting and reading each allow 10 seconds before the call fails with an
                // exception.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                // The body must be written before responseCode is read, since reading the status
                // completes the request.
                connection.outputStream.use { outputStream ->
                    outputStream.write(this.data as ByteArray)
                }
                val statusCode = connection.responseCode

                // A 200 or 201 gives an empty body. For example, a 422 with an error stream
                // returns (422, that stream's text), and without a stream it returns (422, "").
                val responseBody = if (statusCode == 201 || statusCode == 200) ""
                else {
                    val errorStream = connection.errorStream
                    if (errorStream != null) {
                        BufferedReader(InputStreamReader(errorStream, Charset.forName("UTF-8")), 8192).use { it.readText() }
                    } else {
                        ""
                    }
                }
                return Pair(statusCode, responseBody)
                } finally {
                    // This runs on exceptions too, so a failed request still clears the
                    // authenticator.
                    if (proxyConfig != null) Authenticator.setDefault(null)
                }
            }

            1 -> {
                val store = this.source as SourceStore
                return try {
                    // The text argument names the asset, and the data argument names the file
                    // written in the logo directory.
                    store.assets.open(this.text).use { inputStream ->
                        val fileName = this.data as String
                        val file = File(store.logoDir, fileName)
                        FileOutputStream(file).use { fileOutputStream ->
                            inputStream.copyTo(fileOutputStream)
                        }
                        // The file goes into the cache only after a complete copy, so the cache
                        // never refers to a file whose copy failed.
                        store.cache.put(fileName, file)
                        true
                    }
                } catch (e: Exception) {
                    // Any exception, such as a missing asset or a write error, turns into false
                    // instead of propagating.
                    false
                }
            }

            else -> {
                val request = this.data as app.data.ReqTextImport
                // The caller reads the outcome through this shared reference. If importChannels
                // throws, the reference keeps its previous value.
                val result = this.source as Ref.BooleanRef
                try {
                    // Uses the fixed user agent when the request supplies none.
                    result.element = (this.extra as PlaylistViewModel).importChannels(this.text, null, request.filename ?: "", "", request.userAgent ?: "AptvPlayer/1.3.9")
                    if (!result.element) {
                        // A false return and a thrown exception both show the same error toast.
                        ToastUtil.show(R.string.channel_import_error)
                    }
                } catch (e: Exception) {
                    ToastUtil.show(R.string.channel_import_error)
                }
                return Unit
            }
        }
    }
}
