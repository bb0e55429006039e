/*
 * Ties a coroutine scope to a Lifecycle and cancels the scope's context once that lifecycle
 * reaches DESTROYED, either immediately at construction or on a later lifecycle event.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

class LifecycleCoroutineScopeImpl : LifecycleEventObserver, CoroutineScope {

    val lifecycle: Lifecycle
    override val coroutineContext: CoroutineContext

    constructor(lifecycle: Lifecycle, coroutineContext: CoroutineContext) {
        this.lifecycle = lifecycle
        this.coroutineContext = coroutineContext
        if (this.lifecycle.currentState === Lifecycle.State.DESTROYED) {
            coroutineContext.cancel()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest state, so this holds only once the lifecycle is destroyed; the
        // observer unregisters itself before cancelling.
        if (this.lifecycle.currentState.compareTo(Lifecycle.State.DESTROYED) <= 0) {
            this.lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}
