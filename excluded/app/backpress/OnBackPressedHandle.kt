/*
 * Links one back-press callback to the registry it is inserted into. It refreshes that registry's
 * processor only when its enabled flag actually changes. remove() takes the handle out of the
 * registry and processor lists, calling onBackCancelled first when it is the in-progress handler
 * with state -1.
 */
package app.backpress

import backevent.BackEventRegistry

internal class OnBackPressedHandle(
    onBackPressedCallback:OnBackPressedCallback,
    val info:OnBackPressedCallbackInfo
) {
    val callback = onBackPressedCallback
    var dispatcher:BackEventRegistry?=null
    /**
     * Copied from the callback's isEnabled once, at construction.
     */
    var enabled:Boolean = onBackPressedCallback.isEnabled
        set(value){
            if(field != value){
                field = value
                dispatcher?.processor?.refresh()
            }
        }
    fun remove() {
        val registry = dispatcher
        if (registry != null && registry.handlers.remove(this)) {
            val processor = registry.processor
            // Resets the in-progress fields so the processor does not keep a removed handler as
            // current.
            if (this == processor.inProgressHandler) {
                if (processor.inProgressState == -1) {
                    callback.onBackCancelled()
                }
                processor.inProgressHandler = null
                processor.inProgressState = 0
                processor.inProgressEvent = null
            }
            processor.overlayHandlers.remove(this)
            processor.handlers.remove(this)
            dispatcher = null
            processor.refresh()
        }
    }
}
