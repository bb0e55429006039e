/*
 * Runs one of three view-model actions as a suspending call: mode 0 triggers the updater, mode 1
 * shows a premium-required toast, and other modes post false to the loading state.
 */
package app.ui

import android.widget.Toast

import com.solvono.yourtv.R

import kotlinx.coroutines.CoroutineScope

// The mode selects which of the owner's actions runs.
internal class PremiumCheckLambda(
    private val mode: Int,
    private val owner: PlaylistViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (this.mode) {
            0 -> {
                owner.updater.update()
            }

            1 -> {
                // A toast needs a thread with a Looper, so this mode must be invoked on one, such
                // as the main thread.
                Toast.makeText(owner.context, R.string.premium_required, Toast.LENGTH_SHORT).show()
            }

            else -> {
                owner.loading.postValue(false)
            }
        }
    }
}
