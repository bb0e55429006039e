/*
 * Downloads an APK into a Downloads folder by trying a list of URLs in order, then falling back to
 * an account backup. downloadApk builds that list: a saved proxy prefix first when one is stored,
 * then the URLs Utils.getMirrorUrls returns, then the plain URL. It tries each one up to three
 * times and streams the body to disk while reporting progress on the main thread. It stops at the
 * first 2xx reply. Only when no URL gives a 2xx reply does it call tryR2Fallback, which writes
 * bytes fetched for the active account into the same file. Both paths report their outcome through
 * Result rather than by throwing.
 */
package app.ui

import android.content.Context
import android.os.Environment
import android.util.Log
import app.account.ActiveAccount
import app.network.HttpClientHolder
import com.solvono.yourtv.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Request

internal object ApkDownloader {

    /**
     * 下载 APK 文件。成功时返回包含下载后 File 的 Result，失败时返回 failure。
     * @param onProgress 进度回调（percent 0-100），外层负责更新 UI 状态
     */
    suspend fun downloadApk(context: Context, url: String, fileName: String, onProgress: (Int) -> Unit): Result<File> {
        // 确定下载目录
        val downloadDir: File = try {
            // Prefers the app-specific external Downloads folder and uses the shared public
            // Downloads folder only when that returns null; an exception here ends the method with
            // a failure before any network call.
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } catch (e: Exception) {
            Log.d("UpdateManager", "获取下载目录失败: ${e.message}")
            return Result.failure(IOException("Failed to access download directory"))
        }

        downloadDir.mkdirs()
        val file = File(downloadDir, fileName)
        // 如果有旧文件，删除
        if (file.exists()) {
            // The target file is deleted on each run, so a leftover file from an earlier run is
            // never returned as the result.
            file.delete()
            Log.d("UpdateManager", "Deleted stale file: ${file.absolutePath}")
        }

        // 收集下载源
        val prefs = context.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE)
        val successfulPrefix = prefs.getString("successful_proxy_prefix", null)

        val urls = Utils.getMirrorUrls(url).toMutableList()
        // 始终把原始 url 作为最后一级回退
        urls.add(url)
        // A stored prefix other than "proxy" is tried first by joining it to the original URL with
        // a slash; the original URL always stays last.
        if (successfulPrefix != null && successfulPrefix != "proxy") {
            urls.add(0, "$successfulPrefix/$url")
        } else {
            Log.d("UpdateManager", "准备下载APK，尝试的URL列表: $urls")
        }

        // 尝试每个 URL（每个最多尝试 3 次）
        for (downloadUrl in urls) {
            var retryCount = 0
            // Each URL gets three attempts. A non-2xx reply uses up an attempt without waiting,
            // while an exception waits one second unless it came on the third attempt.
            while (retryCount < 3) {
                try {
                    val request = Request.Builder().url(downloadUrl)
                        .addHeader("User-Agent", "okhttp/3.15").build()
                    val response = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        HttpClientHolder.client().newCall(request).execute()
                    }
                    // Any 2xx reply ends the whole method here, even when the result is a failure,
                    // so the remaining URLs and the R2 fallback are not tried after it.
                    if (response.isSuccessful) {
                        // 响应体为空时直接返回失败 (a chunked body, of unknown length -1, is read)
                        val result = response.body?.use { body ->
                            if (body.contentLength() == 0L) {
                                Result.failure<File>(IOException("Empty content length"))
                            } else {
                                val contentLength = body.contentLength()

                                FileOutputStream(file).use { output ->
                                    body.byteStream().use { inputStream ->
                                        val buffer = ByteArray(8192)
                                        var bytesRead: Int
                                        var totalBytes = 0L
                                        var lastReportedPercent = -1

                                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                            output.write(buffer, 0, bytesRead)
                                            totalBytes += bytesRead

                                            if (contentLength > 0) {
                                                val progressPercent = ((totalBytes * 100) / contentLength).toInt()
                                                // Progress is sent on the main thread only when it
                                                // reaches a new multiple of 5. With a length of
                                                // 100000 and full 8192-byte reads, 6 reads give 49
                                                // and 7 reads give 57, so 50 and 55 are never
                                                // reported.
                                                if (progressPercent > lastReportedPercent && progressPercent % 5 == 0) {
                                                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { onProgress(progressPercent) }
                                                    lastReportedPercent = progressPercent
                                                }
                                            }
                                        }
                                    }
                                }
                                // 100 is reported every time the copy finishes, which also covers
                                // bodies of unknown length that got no updates during the copy.
                                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { onProgress(100) }

                                Log.d("UpdateManager", "APK下载完成: ${file.absolutePath}, 大小: ${file.length()}")
                                // 验证文件完整性
                                if (file.length() == 0L) {
                                    Result.failure<File>(IOException("Downloaded file is empty"))
                                } else {
                                    Result.success(file)
                                }
                            }
                        }
                        // A null body is turned into a failure and returned instead of moving on
                        // to the next URL.
                        return result ?: Result.failure(IOException("Response body is null"))
                    }
                    Log.d("UpdateManager", "下载失败，HTTP状态码: ${response.code}")
                    // Closing the rejected response releases its connection before the next
                    // attempt.
                    response.close()
                } catch (e: Exception) {
                    Log.d("UpdateManager", "下载错误: ${e.message}，第${retryCount + 1}次尝试")
                    if (retryCount < 2) kotlinx.coroutines.delay(1000)
                }
                retryCount++
            }
        }

        // 兜底：直连源 + 镜像全部失败时尝试 R2 账号 APK 备份
        return tryR2Fallback(fileName, file)
    }

    /**
     * 兜底：订阅源直连 + 镜像全失败时，从 R2 拉账号 APK 备份（仅 API key 已配置时尝试）。
     */
    private suspend fun tryR2Fallback(fileName: String, file: File): Result<File> {
        val active = ActiveAccount.current
        // The fallback needs an active account with a non-empty remoteKey; otherwise it only logs
        // a warning and fails.
        if (active != null && active.remoteKey.isNotEmpty()) {
            try {
                val bytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    AuthRepository.fetchBytesFromR2(active.remoteKey, fileName)
                }
                if (bytes != null && bytes.isNotEmpty()) {
                    // The bytes overwrite the same file the streamed download used. A null or
                    // empty array, an exception, or a file that ends up empty all reach the final
                    // failure.
                    FileOutputStream(file).use { it.write(bytes) }
                    Log.d("UpdateManager", "R2 兜底 APK 下载完成: ${file.absolutePath}")
                    if (file.length() > 0) return Result.success(file)
                }
            } catch (e: Exception) {
                Log.e("UpdateManager", "R2 兜底 APK 下载失败: ${e.message}")
            }
        } else {
            Log.w("UpdateManager", "无 Worker API key，无法尝试 R2 兜底 APK")
        }
        return Result.failure(IOException("所有下载尝试失败，包括 R2 兜底"))
    }
}
