/*
 * On each activity's creation, passes it to ReportFragment.injectIfNeededIn; all other callbacks
 * come from EmptyActivityLifecycleCallbacks.
 */
package androidx.lifecycle

import android.app.Activity
import android.os.Bundle

class DispatcherActivityCallback : EmptyActivityLifecycleCallbacks() {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ReportFragment.injectIfNeededIn(activity)
    }
}
