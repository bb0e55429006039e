/*
 * Appends a URL line to a text file in a remote repository through its contents API, unless the
 * same URL is already listed. run finds the token for the repo, fetches the file on the IO
 * dispatcher and decodes its Base64 content. It then checks for a duplicate and writes the
 * extended text back through AuthRepository.updateFileContent. Every outcome, thrown exceptions
 * included, comes back as a Result.
 */
package app.ui

import android.content.Context
import android.provider.Settings
import android.util.Base64

import com.google.gson.JsonObject

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppendUrlTask(
    private val fileName: String,
    private val context: Context,
    private val branch: String,
    private val url: String,
    private val userAgent: String?
) {
    suspend fun run(): Result<Unit> {
        return try {
            val repo = "sample-owner/sample-repo"
            val tokenMap = AuthRepository.loadGithubConfig().first
            val token = tokenMap[repo]
            
            if (token == null) {
                val error = IOException("No token found for repo $repo")
                Result.failure(error)
            } else {
                val apiUrl = "${AuthRepository.githubApi()}/repos/$repo/contents/$fileName?ref=$branch"
                // The fetcher yields a status code and body pair, and running it on Dispatchers.IO
                // keeps the network read off the caller's thread.
                val fetchResult = withContext(Dispatchers.IO) { GithubContentFetcher(apiUrl, token, null).invoke() }
                
                val sha: String?
                var decodedContent = ""
                if (fetchResult.first == 200) {
                    val json = app.data.GsonProvider.gson.fromJson(fetchResult.second, JsonObject::class.java)
                    sha = json.get("sha")?.asString
                    val contentBase64 = json.get("content")?.asString
                    if (contentBase64 != null) {
                        decodedContent = Base64.decode(contentBase64, Base64.DEFAULT).toString(Charsets.UTF_8)
                    }
                } else if (fetchResult.first == 404) {
                    // A 404 means the file does not exist yet, so decodedContent stays empty and
                    // the URL becomes its only line.
                    sha = null 
                } else {
                    val error = IOException("Failed to fetch ${fileName}: HTTP ${fetchResult.first}")
                    return Result.failure(error)
                }
                
                // Check duplicate
                val newUrlBase = url.substringBefore("#").trim()
                val existingMatches = decodedContent.split("\n")
                    .filter { !it.isBlank() }
                    .any { line ->
                        line.substringBefore("#").trim() == newUrlBase
                    }
                
                if (existingMatches) {
                    Result.success(Unit)
                } else {
                    // Append logic
                    var finalUrl = url
                    if (!userAgent.isNullOrEmpty()) {
                        finalUrl += "#user-agent=${userAgent}"
                    }
                    // Only this file gets the device's ANDROID_ID, or "default_id" when none is
                    // returned, so a line may end "#user-agent=UA#android-id=ID".
                    if (fileName == "m3urls.txt") {
                        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "default_id"
                        finalUrl += "#android-id=$androidId"
                    }
                    
                    // Stripping trailing newlines and spaces leaves exactly one "\n" between the
                    // old text and the new line.
                    val trimmedContent = decodedContent.trimEnd { it == '\n' || it.isWhitespace() }
                    val newContent = if (trimmedContent.isEmpty()) finalUrl else trimmedContent + "\n" + finalUrl

                    val result = AuthRepository.updateFileContent(
                        context,
                        repo,
                        fileName,
                        branch,
                        newContent,
                        "Append URL to $fileName",
                        3
                    )
                    
                    if (result.isFailure) {
                        Result.failure(result.exceptionOrNull() ?: IOException("Failed to append URL"))
                    } else {
                        Result.success(Unit)
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
