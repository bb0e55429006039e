package com.solvono.yourtv

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.ui.CrashReporter
import app.ui.SourceStore
import app.ui.X5InitCallback
import com.tencent.smtt.sdk.QbSdk

/**
 * The application: installs the crash reporter, builds the logo cache and starts the X5 web
 * kernel. Sizes are scaled from a 1920-px-wide design to the screen.
 */
class YourTVApplication : Application() {
    /** Set by X5InitCallback once the X5 kernel has (or has not) come up. */
    var x5Ready = false

    lateinit var imageHelper: SourceStore

    private var ratio = 1f

    override fun onCreate() {
        super.onCreate()
        instance = this
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(this))
        ratio = resources.displayMetrics.widthPixels / 1920f
        imageHelper = SourceStore(this)
        QbSdk.initX5Environment(this, X5InitCallback(this))
    }

    fun getVersionName(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun scaleTextSize(size: Float): Float = size * ratio

    fun scaleSize(size: Int): Int = (size * ratio).toInt()

    companion object {
        /** Set in onCreate; Java reads the static field. */
        lateinit var instance: YourTVApplication

        /** Shows a toast from any thread. */
        @JvmStatic
        fun showMessage(context: Context, message: String) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
