package app.ui

import app.ui.AuthToken
import app.ui.AuthRepository

class FetchStringTask(
    private val repository: AuthToken,
    private val key: String,
    private val mode: Int
) {
    /**
     * Mode 0 swallows any exception and returns null. Other modes let verify's exceptions reach
     * the caller.
     */
    suspend fun run(): String? {
        return if (mode == 0) {
            try {
                AuthRepository.verify(repository.remoteKey, key)
            } catch (e: Exception) {
                e.message
                null
            }
        } else {
            AuthRepository.verify(repository.remoteKey, key)
        }
    }
}
