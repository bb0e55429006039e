package app.ui

import android.widget.Toast
import com.solvono.yourtv.R

/** Shows the "download failed" long toast on [host]'s activity. */
internal fun downloadFailedToast(host: ApkUpdater) {
    // Toast needs a Looper thread, so call this from the main thread.
    Toast.makeText(host.activity, R.string.download_failed, Toast.LENGTH_LONG).show()
}
