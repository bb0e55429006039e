package app.ui

import app.ui.AuthToken
import app.ui.AuthRepository

class FetchStringTask(
    private val account: AuthToken,
    private val code: String,
    private val mode: Int
) {
    /**
     * Mode 0 swallows any exception and returns null. Other modes let fetchNamedPlaylist's
     * exceptions reach the caller.
     */
    suspend fun run(): String? {
        return if (mode == 0) {
            try {
                AuthRepository.fetchNamedPlaylist(account.remoteKey, code)
            } catch (e: Exception) {
                null
            }
        } else {
            AuthRepository.fetchNamedPlaylist(account.remoteKey, code)
        }
    }
}
