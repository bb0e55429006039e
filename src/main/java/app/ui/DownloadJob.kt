package app.ui

import app.data.SourceConfig
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * One class holds two jobs. kind decides how argument, source and owner are cast.
 */
class DownloadJob private constructor(
    val kind: Int,
    val fileName: String,
    // kind 0: download url; kind 1: MenuFragment
    val argument: Any?,
    // kind 0: LogoCacheManager; kind 1: SourceManager
    val source: Any?,
    // kind 0: permit channel; kind 1: reference holding the source url
    val owner: Any?,
) {
    constructor(urlRef: Ref.ObjectRef<String>, name: String, sourceManager: SourceManager, menuFragment: MenuFragment) :
        this(1, name, menuFragment, sourceManager, urlRef)

    constructor(permits: Channel<Unit>, cacheManager: LogoCacheManager, fileName: String, url: String) :
        this(0, fileName, url, cacheManager, permits)

    suspend fun invoke(scope: CoroutineScope): Any? {
        if (kind == 0) {
            val cm = source as LogoCacheManager
            val permits = owner as Channel<Unit>
            // A permit is taken before downloading, so concurrent downloads stay capped by the
            // permits in the channel. The finally block returns the permit even on failure or
            // cancellation.
            permits.receive()
            try {
                val dest = File(cm.cacheDir, fileName)
                val ok = withContext(Dispatchers.IO) { downloadFile(argument as String, dest) }
                if (ok) {
                    // The file is added to the cache only after a successful download.
                    cm.cache[fileName] = dest
                    val filePath = dest.absolutePath
                }
                return ok
            } finally {
                permits.trySend(Unit)
            }
        }
        try {
            // The id is made unique per call from the current time in milliseconds.
            val config = SourceConfig(
                "manual_" + System.currentTimeMillis(),
                (owner as Ref.ObjectRef<*>).element as String,
                "AptvPlayer/1.3.9",
                false,
                null
            )
            (source as SourceManager).addSource(config)
        } catch (e: Exception) {
            // The error is shown on the main thread because it touches fragment UI.
            withContext(Dispatchers.Main) { (argument as MenuFragment).showError(e) }
        }
        return Unit
    }
}
