/*
 * Talks to the maker's services over the shared OkHttp client: GitHub contents, the worker API and
 * release files. loadGithubConfig reads per-repo tokens and an optional SOCKS proxy from settings,
 * and both fetchFromUrls and updateFileContent use it. The suspend methods move to Dispatchers.IO
 * themselves. fetchBytesFromR2 and fetchFromR2 block and throw on network errors, so callers must
 * run them off the main thread. Failures come back as Result.failure or null rather than as
 * exceptions, except in those two blocking calls.
 */
package app.ui

import android.content.Context
import android.util.Base64
import app.account.ActiveAccount
import app.data.GsonProvider
import app.data.ReleaseResponse
import app.network.HttpClientHolder
import com.google.gson.JsonObject
import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The maker's services: GitHub contents API, the worker API (short codes, named playlists, R2 files)
 * and the version file. Every base URL comes from the "server_url" setting when it is given.
 */
object AuthRepository {
    const val GITHUB_API = "https://api.github.com"
    const val PLAYLIST_API = "https://playlist-api.example"

    fun githubApi(): String = AppSettings.serverUrlOr(GITHUB_API)

    /**
     * The active account's baseUrl takes precedence over the "server_url" setting and the default.
     */
    private fun workerUrl(): String = ActiveAccount.current?.baseUrl ?: AppSettings.serverUrlOr(PLAYLIST_API)

    /**
     * GitHub tokens per repo ("github_tokens": JSON object repo -> token) and the optional SOCKS proxy
     * ("github_proxy": JSON {host, port, user, password}).
     */
    fun loadGithubConfig(): Pair<Map<String, String>, ProxyConfig?> {
        val gson = GsonProvider.gson
        // A missing setting yields null from Gson and so an empty map. Malformed JSON or
        // non-string values land in the catch, which also gives an empty map.
        val tokens = try {
            gson.fromJson(AppSettings.sp.getString("github_tokens", null), JsonObject::class.java)
                ?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
        val proxy = try {
            // A proxy with a blank host or a port of 0 or less counts as no proxy.
            gson.fromJson(AppSettings.sp.getString("github_proxy", null), ProxyConfig::class.java)
                ?.takeIf { it.host.isNotBlank() && it.port > 0 }
        } catch (e: Exception) {
            null
        }
        return tokens to proxy
    }

    suspend fun fetchFromGitHub(
        context: Context, repo: String, path: String, ref: String, mode: String = "", maxRetries: Int = 2,
    ): Result<String> = GithubFileLoader(context, repo, path, ref, maxRetries, mode).load()

    /** The first non-blank body among [urls], each tried up to maxRetries + 1 times. */
    suspend fun fetchFromUrls(
        context: Context, urls: List<String>, useProxy: Boolean, maxRetries: Int = 2,
    ): Result<String> = withContext(Dispatchers.IO) {
        val proxy = if (useProxy) loadGithubConfig().second else null
        var client = HttpClientHolder.client()
        if (proxy != null) {
            // newBuilder keeps the shared client's connection pool and timeouts and only adds the
            // proxy.
            client = client.newBuilder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxy.host, proxy.port))).build()
        }
        // Returned as-is when urls is empty.
        var error: Exception = IOException("No URL")
        for (url in urls) {
            // The range is inclusive, so maxRetries = 2 gives 3 immediate attempts per URL, with
            // no delay between them.
            for (attempt in 0..maxRetries) {
                try {
                    // The default Authenticator is process-wide. It is installed just for this
                    // attempt to supply the proxy credentials, and the finally block clears it
                    // again.
                    if (proxy != null) Authenticator.setDefault(ProxyAuthenticator(proxy))
                    val body = fetchText(url, client)
                    if (body.isNotBlank()) return@withContext Result.success(body)
                    // A blank body counts as a failed attempt and is retried like an exception.
                    error = IOException("Empty response body from $url")
                } catch (e: Exception) {
                    error = e
                } finally {
                    if (proxy != null) Authenticator.setDefault(null)
                }
            }
        }
        Result.failure(error)
    }

    /** A file from the account's R2 store through the worker API; null when missing. Blocking. */
    fun fetchBytesFromR2(remoteKey: String, path: String): ByteArray? {
        // Leading slashes are stripped, so "/a/b" and "a/b" map to the same URL.
        val request = Request.Builder().url("${workerUrl()}/r2/${path.trimStart('/')}")
            .header("X-API-Key", remoteKey).build()
        // A non-2xx response gives null, while network exceptions propagate to the caller.
        HttpClientHolder.client().newCall(request).execute().use { response ->
            return if (response.isSuccessful) response.body?.bytes() else null
        }
    }

    fun fetchFromR2(remoteKey: String, path: String): String? = fetchBytesFromR2(remoteKey, path)?.toString(Charsets.UTF_8)

    /** The playlist behind a short code, from the worker API with the account key. */
    suspend fun fetchNamedPlaylist(remoteKey: String, code: String): String? =
        withContext(Dispatchers.IO) { PlaylistFetcher(code, remoteKey, System.currentTimeMillis()).fetch() }

    /** The playlist behind a short code, from the short-code service. */
    suspend fun fetchByCode(context: Context, code: String, secret: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("${workerUrl()}/code/${code.trim()}")
                .header("X-API-Key", secret).header("User-Agent", "AptvPlayer/1.3.9").build()
            HttpClientHolder.client().newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A successful response with a blank body is also treated as a failure.
                if (response.isSuccessful && !body.isNullOrBlank()) Result.success(body)
                else Result.failure(IOException("Short code $code: HTTP ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** (owner/repo, ref, path) of a github.com blob/raw URL or a raw.githubusercontent.com URL; nulls otherwise. */
    fun parseGitHubUrl(url: String): Triple<String?, String?, String?> {
        val m = Regex("^https?://(?:www\\.)?github\\.com/([^/]+/[^/]+)/(?:blob|raw)/([^/]+)/(.+)$").find(url.trim())
            ?: Regex("^https?://raw\\.githubusercontent\\.com/([^/]+/[^/]+)/([^/]+)/(.+)$").find(url.trim())
            ?: return Triple(null, null, null)
        return Triple(m.groupValues[1], m.groupValues[2], m.groupValues[3].substringBefore('?'))
    }

    /** Writes [content] to repo/path on branch through the contents API, retrying on a stale sha. */
    suspend fun updateFileContent(
        context: Context, repo: String, path: String, branch: String, content: String, message: String, retries: Int,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val (tokens, proxy) = loadGithubConfig()
        // Fails at once, with no network call, when the repo has no token.
        val token = tokens[repo] ?: return@withContext Result.failure(IOException("No token found for repo $repo"))
        val url = "${githubApi()}/repos/$repo/contents/$path"
        var error: Exception = IOException("Failed to update $path")
        // At least one attempt is made even when retries is 0 or negative.
        for (attempt in 0 until maxOf(retries, 1)) {
            try {
                // The first attempt always goes direct. Later attempts use the configured proxy,
                // if there is one.
                val attemptProxy = if (attempt > 0) proxy else null
                val (code, body) = GithubContentFetcher("$url?ref=$branch", token, attemptProxy).invoke()
                // Reads the current file to get its sha. A 404 means the file is new, so no sha is
                // sent and the write creates it.
                val sha = if (code == 200) GsonProvider.gson.fromJson(body, JsonObject::class.java).get("sha")?.asString else null
                // Any other status ends this attempt and moves on to the next one.
                if (code != 200 && code != 404) throw IOException("Failed to fetch $path: HTTP $code")
                val json = JsonObject().apply {
                    addProperty("message", message)
                    // The contents API takes base64. NO_WRAP keeps line breaks out of the JSON
                    // string.
                    addProperty("content", Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                    addProperty("branch", branch)
                    // Each attempt re-reads the sha, so a write rejected for a stale sha can
                    // succeed on the next pass.
                    if (sha != null) addProperty("sha", sha)
                }
                @Suppress("UNCHECKED_CAST")
                val put = SyncTaskLambda(0, token, url, attemptProxy, json.toString().toByteArray(Charsets.UTF_8))
                    .invoke(this) as Pair<Int, String>
                // Either 200 or 201 counts as a successful write.
                if (put.first == 200 || put.first == 201) return@withContext Result.success(Unit)
                error = IOException("Failed to update $path: HTTP ${put.first} ${put.second}")
            } catch (e: Exception) {
                error = e
            }
        }
        // Carries the error from the last attempt.
        Result.failure(error)
    }

    /** The release info in [file] under [baseUrl]; null when unreachable or unreadable. */
    suspend fun fetchVersionInfo(baseUrl: String, file: String): ReleaseResponse? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("${baseUrl.trimEnd('/')}/$file").build()
            HttpClientHolder.client().newCall(request).execute().use { response ->
                if (!response.isSuccessful) null
                else GsonProvider.gson.fromJson(response.body?.string(), ReleaseResponse::class.java)
            }
        } catch (e: Exception) {
            null
        }
    }
}
