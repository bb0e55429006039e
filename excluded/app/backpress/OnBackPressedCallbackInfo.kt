/*
 * Pairs a back-press callback with its lifecycle owner, which may be null.
 */
package app.backpress

import androidx.lifecycle.LifecycleOwner

internal data class OnBackPressedCallbackInfo(
    val callback:OnBackPressedCallback,
    val owner:LifecycleOwner?
)
