package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reloads through the owner's view model, waits 2.5 s when [fast] is set
 * (1.5 s otherwise), then runs the owner's follow-up on the main thread.
 */
internal suspend fun refreshCoroutine(
    owner: MenuFragment,
    id: String,
    url: String,
    type: String,
    fromSystem: Boolean,
    userAgent: String?,
    systemIndex: Int?,
    fast: Boolean,
) {
    // The wait starts only after the refresh call returns; delay is cancellable, so cancelling
    // here skips the follow-up.
    owner.viewModel.refresh(id, url, type, fromSystem, userAgent, systemIndex)
    delay(if (fast) 2500L else 1500L)
    withContext(Dispatchers.Main) { SourceTasks(2, owner).invoke(this) }
}
