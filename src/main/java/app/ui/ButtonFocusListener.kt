package app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

/** Lights up the focused button of the update dialog; [self] and [other] are its two buttons (a Button or a Ref to one). */
class ButtonFocusListener(private val self: Any, private val other: Any) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        (v.background as? GradientDrawable)?.setColor(Color.parseColor(if (hasFocus) "#CC2196F3" else "#80000000"))
    }
}
