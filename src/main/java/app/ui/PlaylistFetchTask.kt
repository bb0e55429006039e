package app.ui

import android.content.Context
import app.account.ActiveAccount
import com.solvono.yourtv.Utils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * 拉取远程播放列表。
 */
class PlaylistFetchTask(
    private val context: Context,
    private val rawUrl: String,
    private val token: String,
    private val secret: String,
) {
    /**
     * Non-HTTP input is treated as a short code; any exception thrown anywhere below, but a
     * cancellation, becomes Result.failure instead of propagating.
     */
    suspend fun fetch(scope: CoroutineScope): Result<String> {
        val result =
            try {
                val lowerUrl = rawUrl.lowercase(Locale.ROOT)
                val isHttp = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")
                if (!isHttp) {
                    // Anything after the first "#" is dropped, so "ab12 #note" becomes "ab12".
                    val shortCode = rawUrl.split("#")[0].trim()
                    val authToken = ActiveAccount.current
                    // A null account or an empty remote key skips the race and goes straight to
                    // fetchByCode.
                    if (authToken != null && authToken.remoteKey.isNotEmpty()) {
                        val r2FetchTask = FetchStringTask(authToken, shortCode, 0)
                        val startupTask = StartupTask(0, context, shortCode, secret)

                        // Both requests start immediately and run side by side in the given scope.
                        val r2Result =
                            scope.async {
                                r2FetchTask.run()
                            }
                        val startupResult =
                            scope.async {
                                startupTask() as String?
                            }

                        // The loop stops after 18000 ms at the latest and checks every 100 ms,
                        // which gives about 180 rounds.
                        val startTime = System.currentTimeMillis()
                        var finalResult: String? = null
                        var resultSource = ""

                        // Race both sources for up to 18 seconds, polling every 100 ms
                        while (System.currentTimeMillis() - startTime < 18000) {
                            // This source is checked first in each round, so if both have
                            // finished, the Worker API result wins. A deferred that failed
                            // rethrows from await, which ends the whole fetch as a failure.
                            if (r2Result.isCompleted && !r2Result.isCancelled) {
                                val res = r2Result.await()
                                // A null or empty answer is ignored and polling continues, which
                                // leaves the other source a chance.
                                if (res != null && res.length > 0) {
                                    resultSource = "Worker API"
                                    finalResult = res
                                    startupResult.cancel()
                                    break
                                }
                            }
                            if (startupResult.isCompleted && !startupResult.isCancelled) {
                                val res = startupResult.await()
                                if (res != null && res.length > 0) {
                                    resultSource = "GitHub"
                                    finalResult = res
                                    r2Result.cancel()
                                    break
                                }
                            }
                            delay(100)
                        }
                        // Reaching the fallback means the deadline passed without a non-empty
                        // answer from either source.
                        if (finalResult != null) {
                            Result.success(finalResult)
                        } else {
                            // Both are cancelled before the fallback so neither keeps running in
                            // the caller's scope.
                            r2Result.cancel()
                            startupResult.cancel()
                            AuthRepository.fetchByCode(context, shortCode, secret)
                        }
                    } else {
                        AuthRepository.fetchByCode(context, shortCode, secret)
                    }
                } else {
                    // This is a substring test on the lowered URL, so an address containing these
                    // host names anywhere, even in its path or query, takes this branch.
                    if (lowerUrl.contains("github.com") || lowerUrl.contains("raw.githubusercontent.com")) {
                        try {
                            val (repo, ref, path) = AuthRepository.parseGitHubUrl(rawUrl)
                            // If parseGitHubUrl cannot supply all three parts, or throws, the URL
                            // is expanded with Utils.getUrls and fetched as plain URLs.
                            if (repo != null && ref != null && path != null) {
                                AuthRepository.fetchFromGitHub(
                                    context,
                                    repo,
                                    path,
                                    ref,
                                    secret,
                                )
                            } else {
                                val urls = Utils.getUrls(rawUrl)
                                AuthRepository.fetchFromUrls(context, urls, false)
                            }
                        } catch (e: Exception) {
                            val urls = Utils.getUrls(rawUrl)
                            AuthRepository.fetchFromUrls(context, urls, false)
                        }
                    } else {
                        // Other HTTP addresses are fetched exactly as given, without the expansion
                        // used for GitHub-like ones.
                        val urls = listOf(rawUrl)
                        AuthRepository.fetchFromUrls(context, urls, false)
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancelling the caller stops this fetch instead of being
                // reported as a failure.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        return result
    }
}
