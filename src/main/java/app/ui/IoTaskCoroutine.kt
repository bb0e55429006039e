package app.ui

import androidx.lifecycle.p_2
import app.model.Channel2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoTaskCoroutine(private val epgData: Channel2, private val taskId: Int) {
    suspend fun invoke() {
        // Task id 4 runs p_2 with 5; any other id runs SourceTasks case 6. Both run on
        // Dispatchers.IO, and invoke suspends until the task finishes.
        when (taskId) {
            4 -> withContext(Dispatchers.IO, p_2(epgData, null, 5) as suspend CoroutineScope.() -> Unit)
            else -> withContext(Dispatchers.IO) { SourceTasks(6, epgData).invoke(this) }
        }
    }
}
