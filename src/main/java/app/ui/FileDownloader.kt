/*
 * Downloads the response body from url into outputFile through the shared OkHttp client. It
 * returns true for a successful status, and false for any other status or any thrown exception.
 */
package app.ui

import app.network.HttpClientHolder
import java.io.File
import okhttp3.Request

class FileDownloader(private val url: String, private val outputFile: File) {
    
    suspend fun download(): Boolean {
        try {
            val request = Request.Builder().url(url).build()
            val response = HttpClientHolder.client().newCall(request).execute()
            
            // Both branches run inside use, so the response is closed. A successful response with
            // no body still returns true and writes nothing.
            return response.use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.byteStream()?.use { input ->
                        outputFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            return false
        }
    }
}
