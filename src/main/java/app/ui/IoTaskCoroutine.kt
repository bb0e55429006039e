package app.ui

import app.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoTaskCoroutine(private val channel: Channel, private val taskId: Int) {
    suspend fun invoke() {
        // Task id 4 saves the channel as the most recent stable source; any other id counts a
        // failure of its stable source. Both run on Dispatchers.IO, and invoke suspends until the
        // task finishes.
        when (taskId) {
            4 -> withContext(Dispatchers.IO, SuspendTasks(channel, null, 5) as suspend CoroutineScope.() -> Unit)
            else -> withContext(Dispatchers.IO) { SourceTasks(6, channel).invoke(this) }
        }
    }
}
