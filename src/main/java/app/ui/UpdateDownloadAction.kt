/*
 * Downloads uri into a file named baseName under the app's files directory, then calls
 * AppSettings.onSourceDownloaded(). If repo already holds channels, it also posts true to
 * sourceLoaded.
 */
package app.ui

import android.net.Uri

class UpdateDownloadAction(private val repo: PlaylistViewModel, private val uri: Uri, private val baseName: String, private val mimeType: String, private val fileTitle: String?, private val threadCount: Int?) {
    suspend operator fun invoke() {
        FileDownloader(uri.toString(), java.io.File(repo.context.filesDir, baseName)).download()

        AppSettings.onSourceDownloaded()
        if (repo.channels.isNotEmpty()) repo.sourceLoaded.postValue(true)
    }
}
