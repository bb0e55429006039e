/*
 * Handles the save button of a password dialog in the settings screen, with mode choosing what the
 * trimmed input is stored as. Mode 0 sets the power password through AppSettings and always closes
 * the dialog. Any other mode writes "require_setting_password" to AppSettings.sp and closes only
 * on a non-blank entry. Both branches set the matching switch in the fragment's binding to reflect
 * the result and show a message.
 */
package app.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.edit

import com.solvono.yourtv.R

/**
 * 密码保存监听器
 */
class PasswordSaveListener(
    val passwordInput: EditText,
    val settings: SettingsFragment,
    val dialog: AlertDialog,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // 处理电源密码设置
                val password = passwordInput.text.toString().trim()

                // Because the input is trimmed, text made only of spaces counts as empty, which
                // unchecks the switch instead of saving.
                if (password.isNotEmpty()) {
                    // 保存密码
                    AppSettings.setPowerPassword(password)
                    // binding!! throws if the fragment's view binding is null when the click
                    // arrives.
                    settings.binding!!.switchPowerPassword.isChecked = true

                    settings.showMessage(R.string.power_password_set_success)
                } else {
                    // 取消设置密码
                    settings.binding!!.switchPowerPassword.isChecked = false
                    settings.showMessage(R.string.power_password_cancel_set)
                }
                dialog.dismiss()
                settings.isPasswordDialogShowing = false
            }
            else -> {
                // 处理设置项密码设置
                val password = passwordInput.text.toString().trim()

                if (password.isNotEmpty()) {
                    // 保存密码到持久化存储
                    AppSettings.sp.edit {
                        putString("require_setting_password", password)
                    }
                    settings.binding!!.switchRequireSettingPassword.isChecked = true
                    Toast.makeText(settings.context, R.string.setting_password_set_success, Toast.LENGTH_SHORT).show()
                    // Only a saved password closes this dialog (and clears the flag); blank input keeps it open.
                    dialog.dismiss()
                    settings.isPasswordDialogShowing = false
                } else {
                    // 取消设置密码
                    settings.binding!!.switchRequireSettingPassword.isChecked = false
                    Toast.makeText(settings.context, R.string.power_password_wrong_retry, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
