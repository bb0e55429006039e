package app.ui

import app.data.ReqSourceAdd

class SourceSaveCoroutine(private val sourceManager: PlaylistViewModel, private val url: String, private val reqSourceFile: ReqSourceAdd, private val applyPhysicalSort: Boolean, private val sourceName: String, private val isPrimary: Boolean, private val isView: Boolean) {
    /**
     * fromSystem decides the source type ("system" or "user"), and the system index is passed
     * only for system sources, otherwise null.
     */
    suspend fun invoke() = sourceManager.addSource(
        ReqSourceAdd(
            reqSourceFile.id,
            url,
            reqSourceFile.userAgent,
            reqSourceFile.fromSystem,
            if (reqSourceFile.fromSystem) reqSourceFile.systemIndex else null
        )
    )
}
