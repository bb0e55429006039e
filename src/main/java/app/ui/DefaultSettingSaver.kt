/*
 * Parses a ReqSettings JSON string, saves one field into AppSettings.sp and shows a toast for the
 * outcome. Kind 0 saves channel, and any other kind saves proxy.
 */
package app.ui

import app.data.GsonProvider
import app.data.ReqSettings

import com.solvono.yourtv.R

class DefaultSettingSaver(val value: String, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val jsonObj = GsonProvider.gson.fromJson(value, ReqSettings::class.java)
                // Only a value of 0 or above is saved, so a missing channel or a channel of -1
                // shows the failure toast.
                if (jsonObj.channel != null && jsonObj.channel > -1) {
                    // 更新默认频道
                    AppSettings.sp.edit().putInt("channel", jsonObj.channel).apply()
                    ToastUtil.showToast(R.string.default_channel_set_success)
                } else {
                    ToastUtil.showToast(R.string.default_channel_set_failure)
                }
            }
            else -> {
                val jsonObj = GsonProvider.gson.fromJson(value, ReqSettings::class.java)
                // Only null is rejected, so an empty proxy string is saved as it is.
                if (jsonObj.proxy != null) {
                    // 更新 Proxy
                    AppSettings.sp.edit().putString("proxy", jsonObj.proxy).apply()
                    ToastUtil.showToast(R.string.default_proxy_set_success)
                } else {
                    ToastUtil.showToast(R.string.default_proxy_set_failure)
                }
            }
        }
    }
}
