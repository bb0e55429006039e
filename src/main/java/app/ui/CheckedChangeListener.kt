/*
 * Forwards each checked-state change to the new callback first, then to the original one when it
 * exists.
 */
package app.ui

import android.widget.CompoundButton

class CheckedChangeListener(private val newOnCheckedChange: (Boolean) -> Unit, private val originalOnCheckedChange: ((Boolean) -> Unit)?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        newOnCheckedChange(isChecked)
        originalOnCheckedChange?.invoke(isChecked)
    }
}
