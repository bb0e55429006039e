package app.ui

import androidx.fragment.app.Fragment
import com.solvono.yourtv.MainActivity

/** Small state questions MainActivityTask asks about the screen. */
object UiState {
    /** The fragment has its view. */
    @JvmStatic
    fun isReady(fragment: Fragment): Boolean = fragment.view != null

    /** The loading overlay or the modal is showing. */
    @JvmStatic
    fun isBusy(host: MainActivity): Boolean =
        host.loadingFragment.isVisible || host.modalFragment.isVisible
}
