package app.ui

import app.data.ReqSourceAdd

class SourceSaveCoroutine(private val viewModel: PlaylistViewModel, private val url: String, private val request: ReqSourceAdd, private val applyPhysicalSort: Boolean, private val sourceName: String, private val isPrimary: Boolean, private val isView: Boolean) {
    /**
     * fromSystem decides the source type ("system" or "user"), and the system index is passed
     * only for system sources, otherwise null.
     */
    suspend fun invoke() = viewModel.addSource(
        ReqSourceAdd(
            request.id,
            url,
            request.userAgent,
            request.fromSystem,
            if (request.fromSystem) request.systemIndex else null
        )
    )
}
