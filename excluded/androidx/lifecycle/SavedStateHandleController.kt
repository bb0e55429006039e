/*
 * Attaches a SavedStateHandle to a lifecycle and registers the handle's saved-state provider under
 * key, then stops observing the lifecycle when ON_DESTROY arrives.
 */
package androidx.lifecycle

import savedstate.SavedStateRegistry
import java.io.Closeable

class SavedStateHandleController : LifecycleEventObserver, Closeable {
    val key: String
    val handle: SavedStateHandle
    var isAttached: Boolean

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            isAttached = false
            // Only the lifecycle observer is removed here; the provider registered in
            // attachToLifecycle stays in the registry.
            source.lifecycle.removeObserver(this)
        }
    }

    override fun close() {}

    fun attachToLifecycle(registry: SavedStateRegistry, lifecycle: Lifecycle) {
        // Only one attach is allowed at a time; once ON_DESTROY clears isAttached, the controller
        // can be attached again.
        if (isAttached) {
            throw IllegalStateException("Already attached to lifecycleOwner")
        }
        isAttached = true
        lifecycle.addObserver(this)
        registry.registerSavedStateProvider(key, handle.savedStateProvider)
    }

    constructor(key: String, handle: SavedStateHandle) {
        this.key = key
        this.handle = handle
        isAttached = false
    }
}
