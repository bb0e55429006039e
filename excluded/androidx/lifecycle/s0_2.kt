/*
 * A no-argument function that, when invoked, returns r0_2.getSavedStateHandlesVM for the captured
 * ViewModelStoreOwner.
 */
package androidx.lifecycle

import kotlin.jvm.internal.Lambda

class s0_2 : Lambda<Any?>, Function0<Any?> {
    val a: ViewModelStoreOwner

    override fun invoke(): Any? {
        return r0_2.getSavedStateHandlesVM(this.a)
    }

    constructor(a: ViewModelStoreOwner) : super(0) {
        this.a = a
    }
}
