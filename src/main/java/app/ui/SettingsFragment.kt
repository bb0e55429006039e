/*
 * Builds the settings screen and keeps it in step with AppSettings. Each SwitchConfig pairs a
 * switch with its getter, its setter and an optional follow-up, and applySwitch wires them. The
 * password switches open dialogs whose button listeners get this fragment and the mode.
 * askPassword checks a typed password against the stored one. isPasswordDialogShowing and
 * dialogShowing each keep a second dialog of their kind from opening while set.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.util.ResultUtils
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.TbsDebugActivity
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.databinding.SettingMytv1Binding
import com.tencent.smtt.sdk.TbsDownloader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The settings screen (layout setting_mytv1): switches saved to [AppSettings], passwords and buttons. */
class SettingsFragment : Fragment() {
    /**
     * onCreateView reuses this when it is not null; onDestroyView sets it back to null.
     */
    var binding: SettingMytv1Binding? = null
    /**
     * Main-thread handler; downloadX5 posts the restart check to it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each follow-up gets the switch's new value: compact mode rebuilds the menu, and full-screen
     * mode refreshes the player UI. The enable switch turns the engine-type switch on or off, and
     * turning the engine type on downloads the engine when it is not ready.
     */
    var switchConfigs: List<SwitchConfig> = emptyList()
    var isPasswordDialogShowing = false
    @JvmField
    var dialogShowing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // MainActivity makes the views at the start; they are made here again after a destroyed view.
        val b = binding ?: SettingMytv1Binding.inflate(inflater, container, false)
        binding = b
        // requireActivity throws when the fragment is not attached, and the cast fails under any
        // host other than MainActivity.
        val main = requireActivity() as MainActivity
        b.versionName.text = YourTVApplication.instance.getVersionName()
        b.version.onFocusChangeListener = FocusColorListener(0, this, main)
        b.name.onFocusChangeListener = FocusColorListener(1, this, main)

        switchConfigs = listOf(
            SwitchConfig(b.switchChannelReversal, AppSettings::channelReversal, AppSettings::setChannelReversal, null),
            SwitchConfig(b.switchChannelNum, AppSettings::channelNum, AppSettings::setChannelNum, null),
            SwitchConfig(b.switchTime, AppSettings::showTime, AppSettings::setShowTime, null),
            SwitchConfig(b.switchDisplaySeconds, AppSettings::displaySeconds, AppSettings::setDisplaySeconds, null),
            SwitchConfig(b.switchBootStartup, AppSettings::bootStartup, AppSettings::setBootStartup, null),
            SwitchConfig(b.switchConfigAutoLoad, AppSettings::isDefaultEnabled, AppSettings::setDefaultEnabled, null),
            SwitchConfig(b.switchCompactMenu, AppSettings::isCompact, AppSettings::setCompact) { main.updateMenu() },
            SwitchConfig(b.switchFullScreenMode, AppSettings::fullScreenMode, AppSettings::setFullScreenMode) { main.playerFragment.refreshUi() },
            SwitchConfig(b.switchEnableWebviewType, AppSettings::enableWebviewType, AppSettings::setEnableWebviewType) { b.switchWebviewType.isEnabled = it },
            SwitchConfig(b.switchWebviewType, AppSettings::webviewType, AppSettings::setWebviewType) { on -> if (on && !YourTVApplication.instance.x5Ready) downloadX5() },
        )
        // A config without a switch view is skipped.
        switchConfigs.forEach { cfg -> cfg.switchView?.let { applySwitch(it, cfg.getValue, cfg.setValue, cfg.listener) } }
        // The follow-up runs only on changes, so the initial enabled state is set here from the
        // stored value.
        b.switchWebviewType.isEnabled = AppSettings.enableWebviewType()
        // The paid buttons show the current pay state; PayStatusUpdate changes it later.
        listOf(b.confirmConfig, b.clear, b.appreciate).forEach { it.alpha = if (AppSettings.isAuthorized()) 1.0f else 0.5f }

        // Shows on when a power password is stored. It is set before the listener is attached, so
        // showing the stored state opens no dialog.
        b.switchPowerPassword.isChecked = AppSettings.powerPassword().isNotEmpty()
        b.switchPowerPassword.setOnCheckedChangeListener { _, on -> onPasswordSwitch(0, on) }
        b.switchRequireSettingPassword.isChecked = AppSettings.settingPassword().isNotEmpty()
        b.switchRequireSettingPassword.setOnCheckedChangeListener { _, on -> onPasswordSwitch(1, on) }

        // Launched in the activity's lifecycleScope, so the check is not cancelled when this
        // fragment's view is destroyed.
        b.checkVersion.setOnClickListener { main.lifecycleScope.launch { StartupTask(4, null, null, main.updater())() } }
        b.clear.setOnClickListener {
            // The toast appears only when clearCacheFiles returns true.
            if (ResultUtils.clearCacheFiles(main, main.filesDir, main.cacheManager(), "clearCacheFiles: ")) showMessage(R.string.cache_cleared)
        }
        b.confirmConfig.setOnClickListener {
            showMessage(R.string.config_saved)
            // Hides the fragment instead of removing it, so its view and binding stay.
            // commitAllowingStateLoss does not throw once the activity's state has been saved.
            parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
        }
        // Opens a modal with the address of SimpleServer: the device's local IP and the server's
        // port.
        b.remoteSettings.setOnClickListener { main.showModal("http://" + NetworkUtils.getLocalIpAddress() + ":" + SimpleServer.PORT) }
        b.exit.setOnClickListener { main.finish() }
        b.appreciate.setOnClickListener { showAppreciate() }
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Shows the saved value on [sw] and saves each change; the premium-locked switch refuses changes without premium. */
    fun applySwitch(sw: SwitchCompat, getValue: () -> Boolean, setValue: (Boolean) -> Unit, listener: ((Boolean) -> Unit)?) {
        // The old listener is removed first, so setting the saved value does not call the setter,
        // the follow-up or the premium check.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = getValue()
        // Premium is read only here. Only the auto-load switch gets PremiumSwitchListener, and
        // only without premium. Its checked state at this moment is passed along. Any later change
        // in premium status takes effect at the next applySwitch.
        sw.setOnCheckedChangeListener(
            if (sw === binding?.switchConfigAutoLoad && !AppSettings.isPremium()) PremiumSwitchListener(sw, sw.isChecked, this)
            else CheckedChangeListener(setValue, listener)
        )
    }

    /** The alternative engine is not there yet: download it, show its page and restart the app once it is in. */
    private fun downloadX5() {
        // The pending flag is set before the download starts.
        AppSettings.setX5DownloadPending(true)
        TbsDownloader.startDownload(requireContext())
        startActivity(Intent(requireContext(), TbsDebugActivity::class.java))
        // The restart task gets a new LongRef, this activity and this fragment.
        handler.post(RestartRunnable(Ref.LongRef(), requireActivity(), this))
    }

    fun showMessage(resId: Int) = Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()

    /** Turning a password switch on asks for the password (mode 0 power, 1 settings); off removes it. */
    private fun onPasswordSwitch(mode: Int, on: Boolean) {
        // While a password dialog is open, every switch change is ignored here, including turning
        // a password off.
        if (isPasswordDialogShowing) return
        if (!on) {
            // The two passwords are cleared in different ways: the power password is saved as an
            // empty string, and the settings password has its preference key removed.
            if (mode == 0) AppSettings.setPowerPassword("") else AppSettings.sp.edit().remove("require_setting_password").apply()
            return
        }
        isPasswordDialogShowing = true
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.password_hint)
            // Numeric keypad with masked digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(if (mode == 0) R.string.power_password_title else R.string.setting_password_title)
            .setView(input).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null)
            .setCancelable(false).create()
        // The buttons are fetched after show, because AlertDialog creates them only then. A
        // listener set on the button itself replaces the builder's click handling, so the dialog
        // stays open until PasswordSaveListener or PasswordSwitchListener decides.
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(PasswordSaveListener(input, this, dialog, mode))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(PasswordSwitchListener(this, dialog, mode))
    }

    /**
     * Asks for the settings password; the right one opens the panel in [main], a wrong one toasts. With [power], the
     * start password instead: the right one runs [onRight], a wrong one toasts and asks again, and cancel leaves the app.
     */
    fun askPassword(main: MainActivity, power: Boolean = false, onRight: () -> Unit = { main.showFragment(this); main.notifyUserActivity() }) {
        // Unlike the switch dialog, this builds on the passed activity, so it does not need this
        // fragment's context.
        val input = EditText(main).apply {
            hint = main.getString(if (power) R.string.power_password_title else R.string.setting_password_enter)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        // The entry is trimmed before comparing: with a stored "1234", the entry " 1234 " matches.
        // In power mode the dialog cannot be cancelled by back or outside touch, so the only way
        // out is a right answer or the cancel button, which finishes the activity.
        AlertDialog.Builder(main).setTitle(if (power) R.string.power_password_title else R.string.setting_password_title).setView(input)
            .setPositiveButton(R.string.confirm) { _, _ ->
                if (input.text.toString().trim() == if (power) AppSettings.powerPassword() else AppSettings.settingPassword()) onRight()
                else {
                    // Both modes show the same toast; only power mode asks again, with the same
                    // onRight.
                    Toast.makeText(main, R.string.power_password_wrong_retry, Toast.LENGTH_SHORT).show()
                    if (power) askPassword(main, true, onRight)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> if (power) main.finish() }.setCancelable(!power).show()
    }

    /** The pay dialog: the pay image and how to pay. */
    private fun showAppreciate() {
        // Set here; DialogDismissListener gets this fragment and 0.
        if (dialogShowing) return
        dialogShowing = true
        val image = ImageView(requireContext()).apply {
            setImageResource(R.drawable.yourtvpay)
            adjustViewBounds = true
            // With adjustViewBounds, the image keeps its aspect ratio within 480 pixels of height.
            maxHeight = 480
        }
        AlertDialog.Builder(requireContext()).setMessage(R.string.sponsor_instruction).setView(image)
            .setPositiveButton(R.string.close, DialogCancelListener())
            .setOnDismissListener(DialogDismissListener(this, 0)).show()
    }
}
