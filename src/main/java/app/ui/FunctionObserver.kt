/*
 * Adapts a one-argument function into a LiveData Observer that passes each value on to it. Both
 * aliases name the same function type, so every kind behaves the same. Implementing
 * FunctionAdapter makes equals and hashCode follow the wrapped function, so two wrappers of the
 * same function count as the same observer.
 */
package app.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

typealias ChangeCallback = (Any?) -> Unit
typealias ChangeListener = (Any?) -> Unit

class FunctionObserver(val kind: Int, val target: Function1<*, *>) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as ChangeCallback).invoke(value)
            1 -> (target as ChangeListener).invoke(value)
            else -> (target as ChangeCallback).invoke(value)
        }
    }

    override fun equals(other: Any?): Boolean {
        return when (kind) {
            0 -> when {
                // This is equal only to another Observer that is also a FunctionAdapter whose
                // delegate equals target; a plain Observer never matches.
                other is Observer<*> && other is FunctionAdapter -> (target as ChangeCallback) == other.getFunctionDelegate()
                else -> false
            }
            1 -> when {
                other is Observer<*> && other is FunctionAdapter -> (target as ChangeListener) == other.getFunctionDelegate()
                else -> false
            }
            else -> when {
                other is Observer<*> && other is FunctionAdapter -> (target as ChangeCallback) == other.getFunctionDelegate()
                else -> false
            }
        }
    }

    override fun hashCode(): Int {
        return when (kind) {
            0 -> (target as ChangeCallback).hashCode()
            1 -> (target as ChangeListener).hashCode()
            else -> (target as ChangeCallback).hashCode()
        }
    }

    override fun getFunctionDelegate(): Function<*> = when (kind) {
        0 -> target as ChangeCallback
        1 -> target as ChangeListener
        else -> target as ChangeCallback
    }
}
