package app.ui

import androidx.lifecycle.p_2
import app.model.ChannelModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoTaskCoroutine(private val epgData: ChannelModel, private val taskId: Int) {
    suspend fun invoke() {
        // Task id 4 runs p_2 with 5; any other id runs ChannelIoTask with 6. Both run on
        // Dispatchers.IO, and invoke suspends until the task finishes.
        when (taskId) {
            4 -> withContext(Dispatchers.IO, p_2(epgData, null, 5))
            else -> withContext(Dispatchers.IO, ChannelIoTask(epgData, null, 6))
        }
    }
}
