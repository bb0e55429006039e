package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import app.network.HttpClientHolder
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.Utils
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient

/** The licence gate: asks the pay-info server about this device and applies the answer. */
object Authenticator2 {
    val client: OkHttpClient get() = HttpClientHolder.client()

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim() ?: ""

    /** The registration endpoint RegisterCoroutine posts this device's email to. */
    fun registerUrl(androidId: String): String = (Utils.hosts.firstOrNull() ?: "") + "/register?android_id=" + androidId

    /** Blocking network call: run on IO. */
    suspend fun verify(activity: MainActivity): AuthCheckResult =
        coroutineScope { with(RegistrationChecker(activity)) { check() } }

    /** Turns the answer into the authorised source indices (SourceStore.refreshPermissions). */
    suspend fun handleResult(activity: MainActivity, result: AuthCheckResult) {
        PayStatusUpdate(activity, result).run()
    }
}
