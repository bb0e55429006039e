package app.ui

import android.app.AlertDialog
import android.view.View

/**
 * 目标：密码对话框中按钮的点击监听器，按 which 复原对应开关的勾选状态并关闭对话框。
 * 关键参数：fragment 为父级 SettingsFragment，dialog 为承载此监听器的 AlertDialog，which 是动作标志。
 * 规则：
 * - 0：取消勾选 switchPowerPassword，并将 isPasswordDialogShowing 置为 false；
 * - 1：取消勾选 switchRequireSettingPassword，并将 isPasswordDialogShowing 置为 false；
 * - 其他：重新勾选 switchPowerPassword，并将 isPasswordDialogShowing 置为 false。
 */
class PasswordSwitchListener(
    private val fragment: SettingsFragment,
    private val dialog: AlertDialog,
    private val which: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any other value re-checks switchPowerPassword.
        when (which) {
            0 -> { fragment.binding!!.switchPowerPassword.isChecked = false; dialog.dismiss(); fragment.isPasswordDialogShowing = false }
            1 -> { fragment.binding!!.switchRequireSettingPassword.isChecked = false; dialog.dismiss(); fragment.isPasswordDialogShowing = false }
            else -> { fragment.binding!!.switchPowerPassword.isChecked = true; dialog.dismiss(); fragment.isPasswordDialogShowing = false }
        }
    }
}
