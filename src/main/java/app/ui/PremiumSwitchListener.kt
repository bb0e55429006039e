package app.ui

import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

class PremiumSwitchListener(
    private val switchView: SwitchCompat,
    private val checked: Boolean,
    private val fragment: SettingsFragment,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Every toggle is undone back to [checked], so this switch never changes from here; the
        // undo re-enters this listener once and returns here, so a refusal toasts once.
        if (isChecked == checked) return
        switchView.isChecked = checked
        if (!AppSettings.isPremium()) {
            Toast.makeText(fragment.context, R.string.premium_required, Toast.LENGTH_SHORT).show()
            // Without premium, a toast is shown and focus moves to remoteSettings.
            fragment.binding!!.remoteSettings.requestFocus()
            (fragment.activity as? MainActivity)?.notifyUserActivity()
        }
    }
}
