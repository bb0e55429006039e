/*
 * Holds resume state for a suspended call into MainActivity.waitWithRetry, keeping its result,
 * flag bits and timing fields between suspensions.
 */
package app.ui

import com.solvono.yourtv.MainActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ActivityContinuation(val activity: MainActivity, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    var result: Result<Any?>? = null
    var signBits: Int = 0
    var startMillis: Long = 0
    var elapsedMillis: Long = 0
    var attempt: Int = 0

    /**
     * Stores the resumed value, then re-enters waitWithRetry with this same object.
     */
    override fun invokeSuspend(params: Result<Any?>): Any? {
        result = params
        // 置最高位，表示从挂起点恢复
        signBits = signBits or Int.MIN_VALUE
        return activity.waitWithRetry(0L, this)
    }
}
