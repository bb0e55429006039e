/*
 * Recolours settings views as they gain or lose focus, reading them through the host fragment's
 * binding. Mode 0 swaps both background and text colours of the version view, and any other mode
 * tints only the name view's text. The host's binding must be set whenever a focus change arrives,
 * because each branch dereferences it with !!.
 */
package app.ui

import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.solvono.yourtv.R

internal class FocusColorListener(private val mode: Int, private val host: SettingsFragment, private val context: FragmentActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, isFocused: Boolean) {
        when (this.mode) {
            0 -> {
                if (isFocused) {
                    host.binding!!.version.background = ColorDrawable(this.context.getColor(R.color.focus))
                    host.binding!!.version.setTextColor(this.context.getColor(R.color.white))
                } else {
                    host.binding!!.version.background = ColorDrawable(this.context.getColor(R.color.description_blur))
                    host.binding!!.version.setTextColor(this.context.getColor(R.color.light_blur))
                }
            }

            else -> {
                // Only the text colour changes here: focus colour when focused, title blur colour
                // otherwise.
                host.binding!!.name.setTextColor(context.getColor(if (isFocused) R.color.focus else R.color.title_blur))
            }
        }
    }

}
