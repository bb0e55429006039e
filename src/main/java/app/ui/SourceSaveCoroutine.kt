package app.ui

import app.data.ReqSourceAdd

class SourceSaveCoroutine(private val sourceManager: SourceManager, private val url: String, private val reqSourceFile: ReqSourceAdd, private val applyPhysicalSort: Boolean, private val sourceName: String, private val isPrimary: Boolean, private val isView: Boolean) {
    /**
     * isSystem decides three arguments: the fourth is its negation, the tag is "system" or "user",
     * and the id is passed only for system sources, otherwise null.
     */
    suspend fun invoke() = sourceManager.repository.addSource(
        url,
        reqSourceFile.name,
        applyPhysicalSort,
        !reqSourceFile.isSystem,
        sourceName,
        isPrimary,
        isView,
        if (reqSourceFile.isSystem) "system" else "user",
        if (reqSourceFile.isSystem) reqSourceFile.id else null
    )
}
