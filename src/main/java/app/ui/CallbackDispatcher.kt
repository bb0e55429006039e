/*
 * Wraps two unrelated one-argument callbacks behind one Function1 and picks the behaviour from an
 * integer kind, casting the two untyped fields to what that branch needs. The throttle branch
 * reads and writes a shared Ref.LongRef, so every dispatcher built with the same ref shares one
 * one-second window.
 */
package app.ui

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.solvono.yourtv.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * One-argument callback selected by [kind]: 0 forwards values to an observer
 * at most once per second, 1 launches the update coroutine on the activity.
 */
internal class CallbackDispatcher(
    private val kind: Int,
    private val f1: Any?,
    private val f2: Any?,
) : Function1<@ParameterName(name = "p1") Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Any kind other than 0 takes the launch branch, not only 1.
        when (kind) {
            0 -> {
                val lastExecuted = f1 as Ref.LongRef
                @Suppress("UNCHECKED_CAST")
                val observer = f2 as Observer<Any?>
                val currentTime = System.currentTimeMillis()
                // Example: last delivery at 10,000 ms, a value at 10,600 is dropped and one at
                // 11,000 is delivered and becomes the new mark; a ref left at 0 lets the first
                // value through.
                if (currentTime - lastExecuted.element >= 1000) {
                    observer.onChanged(p1)
                    // The mark moves only on delivery, so dropped values never extend the window.
                    lastExecuted.element = currentTime
                }
                return Unit
            }
            else -> {
                val activity = f1 as MainActivity
                val result = f2 as AuthCheckResult
                // The coroutine lives in the activity's lifecycle scope, so it is cancelled when
                // that lifecycle is destroyed; invoke returns before it runs.
                activity.lifecycleScope.launch {
                    app.ui.UpdateCheckCoroutine(activity, result, 0).invoke(this)
                }
                return Unit
            }
        }
    }
}
