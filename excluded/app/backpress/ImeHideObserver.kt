/*
 * Reacts only to ON_DESTROY. It gets the input method manager through the fragment, then locks on
 * the object that the shared state returns for that manager. While holding the lock, it asks the
 * state to release the manager's served view, but only when that view is no longer attached to a
 * window. A true result from the release is followed by a read of isActive.
 */
package app.backpress

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.s0_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ImeHideObserver(private val fragment: s0_2): LifecycleEventObserver{
    companion object{
        // Created on first use and shared by all observers.
        private val inputLookup = kotlin.lazy{
            LifecycleState.create()
        }
    }
    override fun onStateChanged(source:LifecycleOwner,event:Lifecycle.Event){
        if(event == Lifecycle.Event.ON_DESTROY){
            val inputMethodManager = fragment.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val state = inputLookup.value
            val lock = state.lockOf(inputMethodManager) ?: return
            val released = synchronized(lock) {
                // synchronized is inline, so each return here leaves onStateChanged itself, and
                // nothing is released when there is no served view or it is still attached.
                val servedView = state.servedViewOf(inputMethodManager) ?: return
                if (servedView.isAttachedToWindow) return
                state.releaseServedView(inputMethodManager)
            }
            if (released) {
                // Called for its side effect only; the result is not used.
                inputMethodManager.isActive
            }
        }
    }
}
