/*
 * Coroutine body that, when invoked, passes the stored activity and auth check result to
 * Authenticator2.handleResult and returns nothing.
 */
package app.ui

import com.solvono.yourtv.MainActivity
import kotlinx.coroutines.CoroutineScope

class UpdateCheckCoroutine(
    private val activity: MainActivity,
    private val target: AuthCheckResult,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Authenticator2.handleResult(activity, target)
    }
}
