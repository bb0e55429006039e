package app.ui

import android.content.SharedPreferences
import java.io.File

/** Hands a source's file text, read off the main thread, to the view model on the main thread. */
class FileContentHandler(
    private val prefs: SharedPreferences,
    private val viewModel: PlaylistViewModel,
    private val file: File,
    private val label: String,
    private val source: String,
    private val content: String,
    private val url: String,
    private val extra: String,
) {
    fun invoke(): Any? {
        viewModel.loadSource(content, null, url, source)
        return Unit
    }
}
