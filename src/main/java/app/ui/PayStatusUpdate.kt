/*
 * Refreshes source permissions. If the authorized state changed, it re-applies every settings
 * switch that has a view and sets three buttons to full or half opacity. It then stores the
 * result's authorized indices on the activity and caches two result flags in SharedPreferences.
 */
package app.ui

import com.solvono.yourtv.MainActivity

import app.ui.AuthCheckResult


class PayStatusUpdate(
    private val activity: MainActivity,
    private val config: AuthCheckResult
) {
    suspend fun run() {
        val t0 = System.currentTimeMillis()
        // Read before refreshPermissions so that a change made by that call can be detected.
        val prevState = AppSettings.isAuthorized()

        val result = activity.viewModel.sourcePermissionManager.refreshPermissions(activity, config)

        if (prevState != AppSettings.isAuthorized()) {
            val f = activity.settingFragment
            val isOn = AppSettings.isAuthorized()

            f.switchConfigs.forEach { cfg ->
                cfg.switchView?.let { sw ->
                    f.applySwitch(sw, cfg.getValue, cfg.setValue, cfg.listener)
                }
            }

            f.switchConfigs.size

            val b = f.binding!!
            val buttons = arrayOf(b.confirmConfig, b.clear, b.appreciate)
            val alpha = if (isOn) 1.0f else 0.5f

            buttons.forEach { it.alpha = alpha }
        }

        System.currentTimeMillis() - t0 // duration
        AppSettings.isAuthorized() // currentState

        val pay1 = result.serverTimeValid
        val pay2 = result.isTodayFirstUse

        activity.authorizedIndices = result.authorizedIndices

        result.authorizedIndices.toString()

        // SharedPreferences
        val editor = activity.getSharedPreferences("PayCache", 0).edit()

        // pay_valid_flag receives serverTimeValid and blacklisted_flag receives isTodayFirstUse.
        editor.putBoolean("pay_valid_flag", pay1)
        editor.putBoolean("blacklisted_flag", pay2)

        editor.apply()
    }
}
