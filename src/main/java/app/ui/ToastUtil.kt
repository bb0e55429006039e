package app.ui

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.solvono.yourtv.YourTVApplication

/** Toasts and strings from the application context; safe to call from any thread. */
object ToastUtil {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getString(@StringRes id: Int): String = YourTVApplication.instance.getString(id)

    @JvmStatic
    fun show(@StringRes id: Int) = showToast(id)

    @JvmStatic
    fun showToast(@StringRes id: Int) {
        handler.post { Toast.makeText(YourTVApplication.instance, id, Toast.LENGTH_SHORT).show() }
    }
}
