package app.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body with three modes, chosen at construction:
 *   0: fetches the file named by the "yourtv_urls" setting and returns its text,
 *      or "" on failure.
 *   1: invokes the wrapped callback with [label].
 *   2: fetches the file named by the "versionr2_file_name" setting.
 */
class ConfigFetchCoroutine(private val source: Any, private val label: Int, private val mode: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (mode) {
            0 -> {
                // [source] must match the mode: PlaylistViewModel here, (Int) -> Unit for mode 1,
                // and AuthToken otherwise. A mismatch throws ClassCastException.
                val viewModel = source as PlaylistViewModel
                val activity = viewModel.context
                val name = AppSettings.sp.getString("yourtv_urls", "yourtvurls_new.txt").toString()
                // A failed fetch returns an empty string instead of null.
                return AuthRepository.fetchFromGitHub(activity, "example-user/example-repo", name, "main", "system").getOrNull() ?: ""
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = source as (Int) -> Unit
                callback(label)
                // Returning Unit keeps every mode within the Any? result type.
                return Unit
            }
            else -> {
                val token = source as AuthToken
                val baseUrl = token.baseUrl
                // The !! throws if the stored setting is null.
                val versionUrl = AppSettings.sp.getString("versionr2_file_name", "version.json")!!
                return AuthRepository.fetchVersionInfo(baseUrl, versionUrl)
            }
        }
    }
}
