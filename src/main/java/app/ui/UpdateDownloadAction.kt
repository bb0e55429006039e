package app.ui

import android.net.Uri

class UpdateDownloadAction(private val repo: PlaylistViewModel, private val uri: Uri, private val baseName: String, private val mimeType: String, private val fileTitle: String?, private val threadCount: Int?) {
    suspend operator fun invoke() {
        val relativePath = PlaylistViewModel.buildRelativePath(uri.toString(), baseName)
        PlaylistViewModel.downloadFile(repo, uri.toString(), mimeType, relativePath, isRetry = false, expectedMd5 = fileTitle, expectedThreads = threadCount)
        
        AppSettings.onSourceDownloaded()
        // dataReady is only signalled when items is non-empty, so a download that yields no items
        // raises nothing.
        if (repo.items.isNotEmpty()) repo.dataReady.h(true)
    }
}
