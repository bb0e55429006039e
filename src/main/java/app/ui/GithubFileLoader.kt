/*
 * Fetches one file through the GitHub contents API on the IO dispatcher and keeps the decoded text
 * and its ETag in SharedPreferences, so later requests can be conditional. Each attempt builds its
 * own connection: the first always goes direct, and retries go through a SOCKS proxy when one is
 * configured. A 200 is decoded from the Base64 content field or downloaded from download_url. A
 * 304 reuses the cached copy, and a 404 clears it. When every attempt fails, system mode tries an
 * R2 source keyed by the active account. All errors come back as a failed Result rather than
 * thrown.
 */
package app.ui

import android.content.Context
import android.util.Base64
import com.google.gson.JsonObject
import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.HttpURLConnection
import kotlin.random.Random
import kotlinx.coroutines.delay
import app.data.GsonProvider
import app.account.ActiveAccount

/**
 * The loop makes maxRetries + 1 attempts; for example, maxRetries = 2 gives three attempts, with
 * attempts 1 and 2 going through the proxy if one exists.
 */
class GithubFileLoader(
    private val context: Context,
    private val repo: String,
    private val path: String,
    private val ref: String,
    private val maxRetries: Int,
    private val mode: String
) {
    suspend fun load(): Result<String> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val (tokens, proxy) = AuthRepository.loadGithubConfig()
            val token = tokens[repo]

            val url = "${AuthRepository.githubApi()}/repos/$repo/contents/$path?ref=$ref"

            val prefs = context.getSharedPreferences("GithubCache", Context.MODE_PRIVATE)
            // The cache keys depend only on path, not on repo or ref, so loaders that share a path
            // also share the cached body and ETag.
            val etagKey = "etag_$path"
            val cacheKey = "cache_$path"
            val cachedEtag = prefs.getString(etagKey, null)
            // An empty string means nothing is cached; both the ETag and a non-empty body are
            // required before a conditional request is sent.
            val cachedContent = prefs.getString(cacheKey, "") ?: ""

            for (attempt in 0..maxRetries) {
                // Attempt 0 is always direct, even when a proxy is configured.
                val useProxy = proxy != null && attempt > 0
                try {

                    val connection = if (useProxy) {
                        // Authenticator.setDefault is process-wide, so it is cleared again after
                        // the attempt (finally below).
                        Authenticator.setDefault(ProxyAuthenticator(proxy!!))
                        val proxyAddr = InetSocketAddress(proxy.host, proxy.port)
                        java.net.URL(url).openConnection(Proxy(Proxy.Type.SOCKS, proxyAddr)) as HttpURLConnection
                    } else {
                        java.net.URL(url).openConnection() as HttpURLConnection
                    }

                    connection.requestMethod = "GET"
                    if (!token.isNullOrBlank()) {
                        connection.setRequestProperty("Authorization", "token $token")
                    }
                    connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
                    connection.setRequestProperty("User-Agent", "AptvPlayer/1.3.9")

                    // Requiring cached content means a 304 can never hand back an empty cached
                    // body.
                    if (cachedEtag != null && cachedContent.isNotEmpty()) {
                        connection.setRequestProperty("If-None-Match", cachedEtag)
                    }

                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000

                    // Reading responseCode performs the request; a connection error or timeout
                    // lands in the catch below and moves on to the next attempt.
                    val responseCode = connection.responseCode
                    val responseText = if (responseCode == 200) {
                        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    } else {
                        connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    }
                    val responseEtag = connection.getHeaderField("ETag")

                    // Codes other than 200, 304 and 404 (for example 403 or 500) fall through
                    // without returning, so the loop retries after the delay.
                    if (responseCode == 200) {
                        val json = GsonProvider.gson.fromJson(responseText, JsonObject::class.java)
                        val contentEncoded = json.get("content")?.asString

                        // 1. 尝试直接使用 Base64 content 字段
                        if (!contentEncoded.isNullOrBlank()) {
                            try {
                                var contentDecoded = String(Base64.decode(contentEncoded, Base64.DEFAULT), Charsets.UTF_8)
                                contentDecoded = contentDecoded.replace("\r\n", "\n").replace("\r", "\n")

                                // Decoded text shorter than 50 characters is treated as invalid; a
                                // 49-character file, for instance, falls through to the
                                // download_url path.
                                if (!contentDecoded.isBlank() && contentDecoded.length >= 50) {
                                    prefs.edit()
                                        .putString(cacheKey, contentDecoded)
                                        .putString(etagKey, responseEtag)
                                        .apply()
                                    return@withContext kotlin.Result.success(contentDecoded)
                                }
                            } catch (e: Exception) {
                                // 解码失败同样降级到 download_url
                            }
                            // content 字段解码后无效，继续降级
                        }

                        // 2. content 为空或无效 → 使用 download_url 下载
                        val downloadUrl = json.get("download_url")?.asString
                        if (downloadUrl.isNullOrBlank()) {
                            throw IOException("GitHub API 响应中既无有效 content 字段，也无可用的 download_url")
                        }

                        val downloadContent = try {
                            // The download uses the same route as this attempt, direct or proxied,
                            // and any exception becomes null so both problems raise the same
                            // IOException.
                            AuthRepository.fetchFromUrls(context, listOf(downloadUrl), useProxy, 2).getOrNull()
                        } catch (e: Exception) {
                            null
                        }

                        if (downloadContent.isNullOrBlank()) {
                            // This IOException is caught by the per-attempt handler, so a bad
                            // response is retried like a network error.
                            throw IOException("GitHub API 响应中既无有效 content 字段，也无可用的 download_url")
                        }

                        val normalizedContent = downloadContent.replace("\r\n", "\n").replace("\r", "\n")
                        prefs.edit()
                            .putString(cacheKey, normalizedContent)
                            .putString(etagKey, responseEtag)
                            .apply()
                        return@withContext kotlin.Result.success(normalizedContent)

                    } else if (responseCode == 304) {
                        // Reaching 304 implies If-None-Match was sent, so cachedContent is
                        // non-empty here.
                        return@withContext kotlin.Result.success(cachedContent)
                    } else if (responseCode == 404) {
                        prefs.edit().remove(cacheKey).remove(etagKey).apply()
                        // A missing file is reported as success with an empty string, not as a
                        // failure.
                        return@withContext kotlin.Result.success("")
                    }
                } catch (e: Exception) {
                    // 出错后重试；最后一次失败后转入 R2 备用源
                } finally {
                    // The finally block also runs after the early returns above, so the default
                    // authenticator is cleared on every proxied attempt.
                    if (useProxy) Authenticator.setDefault(null)
                }

                if (attempt < maxRetries) {
                    // The jitter is between 500 and 1499 ms, and no wait follows the final
                    // attempt.
                    delay(Random.nextLong(500L, 1500L))
                }
            }

            // === 3. GitHub 失败时尝试从 R2 获取远程拉取代码 ===
            val normalizedPath = path.trim()
            // The R2 fallback runs only in system mode with a non-blank path; any other mode goes
            // straight to the failure below.
            if (!normalizedPath.isBlank() && mode == "system") {
                val activeAcc = ActiveAccount.current
                if (activeAcc != null && activeAcc.remoteKey.isNotEmpty()) {
                    try {
                        val r2Content = AuthRepository.fetchFromR2(activeAcc.remoteKey, normalizedPath)
                        if (!r2Content.isNullOrEmpty()) {
                            // The ETag is removed because R2 content has none, so the next load
                            // sends an unconditional request.
                            prefs.edit()
                                .putString(cacheKey, r2Content)
                                .remove(etagKey)
                                .apply()
                            return@withContext kotlin.Result.success(r2Content)
                        }
                    } catch (e: Exception) {
                        // R2 失败时返回下方的统一错误
                    }
                }
            }

            // This is reached when every GitHub attempt failed and R2 was skipped, returned
            // nothing or threw.
            kotlin.Result.failure(IOException("Failed to download $path from GitHub and R2 fallback"))
        } catch (e: Exception) {
            // This covers failures outside the retry loop, such as loading the GitHub config or
            // reading preferences.
            kotlin.Result.failure(e)
        }
    }
}
