/*
 * Runs one of two jobs, chosen by kind, and casts the untyped fields to the types that kind needs.
 * For kind 0 it waits for a permit from the channel, downloads the url into the store's logo
 * folder on the IO dispatcher, adds the file to the cache map on success, and hands the permit
 * back. For kind 1 it builds a source request from the url held in the reference and adds it to
 * the view model; any error is shown on the main thread.
 */
package app.ui

import app.data.ReqSourceAdd
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

class DownloadJob private constructor(
    val kind: Int,
    val fileName: String,
    // kind 0: download url; kind 1: MenuFragment
    val argument: Any?,
    // kind 0: SourceStore (the logo cache); kind 1: PlaylistViewModel
    val source: Any?,
    // kind 0: permit channel; kind 1: reference holding the source url
    val owner: Any?,
) {
    /**
     * The url is read from urlRef.element only when invoke runs, so a value set after construction
     * is still used.
     */
    constructor(urlRef: Ref.ObjectRef<String>, name: String, sourceManager: PlaylistViewModel, menuFragment: MenuFragment) :
        this(1, name, menuFragment, sourceManager, urlRef)

    /**
     * The permits channel must hold as many Unit elements as downloads may run at once; if it is
     * empty, receive suspends.
     */
    constructor(permits: Channel<Unit>, cacheManager: SourceStore, fileName: String, url: String) :
        this(0, fileName, url, cacheManager, permits)

    suspend fun invoke(scope: CoroutineScope): Any? {
        if (kind == 0) {
            val cm = source as SourceStore
            val permits = owner as Channel<Unit>
            // The permit is returned in finally, so a download that throws or is cancelled still
            // frees its slot for the next job.
            permits.receive()
            try {
                val dest = File(cm.logoDir, fileName)
                val ok = withContext(Dispatchers.IO) { FileDownloader(argument as String, dest).download() }
                if (ok) {
                    // Only a successful download enters the cache; after a failure any entry
                    // already stored under fileName stays as it was.
                    cm.cache[fileName] = dest
                }
                return ok
            } finally {
                permits.trySend(Unit)
            }
        }
        try {
            // The id comes from the current time in milliseconds, so two jobs started in the same
            // millisecond get the same id.
            val config = ReqSourceAdd(
                "manual_" + System.currentTimeMillis(),
                (owner as Ref.ObjectRef<*>).element as String,
                "AptvPlayer/1.3.9",
                false,
                null
            )
            (source as PlaylistViewModel).addSource(config)
        } catch (e: Exception) {
            // The error is shown on Main because showError touches the fragment's UI.
            withContext(Dispatchers.Main) { (argument as MenuFragment).showError(e) }
        }
        return Unit
    }
}
