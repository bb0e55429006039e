/*
 * Builds a back-handler registry whose fallback runs the given Runnable and registers one internal
 * callback in it at construction. addCallback wraps a callback in a handle and puts it at the
 * front of the processor's handler list when the registry's handler collection accepts it. It then
 * refreshes the processor and attaches a LifecycleRemovalObserver to the owner's lifecycle.
 */
package app.backpress

import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import backevent.BackEventRegistry
import backevent.BackInvokedInput

class OnBackPressedDispatcher(private val fallback:Runnable?) {
    val stack= BackEventRegistry{ fallback?.run() }
    private val backCallback = BackCallback(this)

    init {
        stack.addCallback(backCallback)
    }

    fun attachToWindow(onBackInvokedDispatcher: OnBackInvokedDispatcher) {
        stack.addInput(BackInvokedInput(onBackInvokedDispatcher,0),1)
        stack.addInput(BackInvokedInput(onBackInvokedDispatcher,1000000),0)
    }
    fun addCallback(
      owner:LifecycleOwner,
      onBackPressedCallback:OnBackPressedCallback
    ){
        val lifecycle = owner.lifecycle
        // Owners that are already destroyed get neither a handle nor an observer.
        if(lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val handle=OnBackPressedHandle(onBackPressedCallback,OnBackPressedCallbackInfo(callback=onBackPressedCallback,owner=owner))
        onBackPressedCallback.handles.add(handle)
        // The handle has no dispatcher yet, so the setter's refresh is a no-op here, and the
        // explicit refresh below covers the insertion.
        handle.enabled=false
        // The processor insertion happens only when add reports true, but the observer below is
        // attached either way.
        if(stack.handlers.add(handle)){
            val processor = stack.processor
            require(handle.dispatcher == null) { "Handler '$handle' is already registered with a dispatcher" }
            processor.handlers.addFirst(handle)
            handle.dispatcher = stack
            processor.refresh()
        }
        val observer = LifecycleRemovalObserver(
            handle,onBackPressedCallback,this,lifecycle
        )
        lifecycle.addObserver(observer)
        onBackPressedCallback.lifecycleObservers.add(observer)
    }
}
