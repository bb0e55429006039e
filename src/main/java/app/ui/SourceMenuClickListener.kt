/*
 * Handles clicks on a MenuFragment's source switcher buttons, with the action picked by the
 * constructor's mode. Modes 0, 1 and 2 each check AppSettings.isPremium() first and show a toast
 * when it is false. Cycling changes fragment.sourceIndex and calls showSource. Adding opens a text
 * dialog whose confirm button goes to ConfirmAddListener. Deleting opens a confirmation that
 * routes to DeleteSourceListener and closes itself after 15 seconds. Most paths then return focus
 * to the pressed switcher button and call MainActivity.updateMenu.
 */
package app.ui

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

/**
 * mode 0 = next source
 * mode 1 = add source
 * mode 2 = delete source
 * any other mode only refreshes the menu
 */
class SourceMenuClickListener(
    private val fragment: MenuFragment,
    private val mode: Int
) : View.OnClickListener {

    /**
     * Every branch that touches binding uses binding!!, which throws if the fragment's view
     * binding is null. Clicks must therefore arrive only while the view exists.
     */
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // move to next source
                if (AppSettings.isPremium()) {
                    // An empty source map triggers a reload instead of advancing the index.
                    if (fragment.sources.isEmpty()) {
                        fragment.reloadSources()
                    } else {
                        val size = fragment.sources.size
                        // The index wraps to the start. With size 3, index 2 becomes 3 and then 0,
                        // while index 0 becomes 1. An index of -2 becomes -1, which maps to size -
                        // 1 = 2.
                        fragment.sourceIndex = (fragment.sourceIndex + 1).let {
                            if (it < size) {
                                if (it < 0) size - 1 else it
                            } else {
                                0
                            }
                        }
                        fragment.showSource()
                    }
                } else {
                    Toast.makeText(fragment.context, R.string.premium_required, Toast.LENGTH_SHORT).show()
                }
                // Runs for both premium and non-premium users, so focus always returns to the
                // switcher.
                fragment.binding!!.sourceSwitcherPrev.requestFocus()
                (fragment.activity as? MainActivity)?.updateMenu()
            }
            1 -> {
                // add new source
                if (AppSettings.isPremium()) {
                    // The field is about 220 dp tall, scaled by screen density. For example, at
                    // density 2.0 it is 440 px high.
                    val input = EditText(fragment.requireContext()).apply {
                        inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (220 * resources.displayMetrics.density).toInt()
                        )
                        hint = fragment.getString(R.string.add_source_hint)
                        // White text with a light grey hint, shown on the dark Material alert
                        // theme used below.
                        setTextColor(0xFFFFFFFF.toInt())
                        setHintTextColor(0xFFCCCCCC.toInt())
                        gravity = Gravity.TOP or Gravity.START
                        setPadding(16, 16, 16, 16)
                    }
                    // The confirm button passes the EditText and the fragment to
                    // ConfirmAddListener. Cancel has no listener and only closes the dialog.
                    AlertDialog.Builder(fragment.requireContext(), android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(R.string.add_source_title)
                        .setMessage("")
                        .setView(input)
                        .setPositiveButton(R.string.confirm_add, ConfirmAddListener(2, input, fragment))
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                } else {
                    Toast.makeText(fragment.context, R.string.premium_required, Toast.LENGTH_SHORT).show()
                }
                fragment.binding!!.sourceSwitcherAdd.requestFocus()
                (fragment.activity as? MainActivity)?.updateMenu()
            }
            2 -> {
                // delete current source
                val sources = fragment.sources
                if (AppSettings.isPremium()) {
                    // The key is chosen by position in the map's key iteration order. An
                    // out-of-range index gives null, and then the click does nothing at all: no
                    // dialog, no focus change and no menu update.
                    val ek = sources.keys.elementAtOrNull(fragment.sourceIndex)
                    if (ek != null) {
                        // The key itself is used as the display name when the lookup gives null.
                        val sourceName = sources[ek] ?: ek
                        val msg = fragment.getString(R.string.delete_source_confirm_message)
                        val displayMsg = "「$sourceName」\n\n$msg"
                        val spannable = android.text.SpannableString(displayMsg)
                        // Offsets 1 and length + 1 skip the one-character opening bracket, so the
                        // spans cover exactly the name. For example, a 4-character name spans
                        // indices 1 to 5.
                        val nameStart = 1
                        val nameEnd = sourceName.length + 1
                        spannable.setSpan(
                            android.text.style.ForegroundColorSpan(Color.parseColor("#0066CC")),
                            nameStart, nameEnd,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                            nameStart, nameEnd,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            android.text.style.UnderlineSpan(),
                            nameStart, nameEnd,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // The title is turned red and bold through spans over its whole length.
                        val redTitle = android.text.SpannableString(fragment.getString(R.string.delete_source_confirm_title))
                        redTitle.setSpan(
                            android.text.style.ForegroundColorSpan(Color.RED),
                            0, redTitle.length,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        redTitle.setSpan(
                            android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                            0, redTitle.length,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // The usual button roles are swapped here: the positive button cancels and
                        // the negative button deletes.
                        val dialog = AlertDialog.Builder(fragment.requireContext())
                            .setTitle(redTitle)
                            .setMessage(spannable)
                            .setPositiveButton(R.string.cancel, null)
                            .setNegativeButton(R.string.delete_source_positive_button, DeleteSourceListener(fragment, 3))
                            .create()
                        dialog.show()
                        // The title view is also restyled if the shown dialog contains a view with
                        // this id. Otherwise only the spans apply.
                        val titleId = dialog.findViewById<TextView>(R.id.alertTitle)
                        titleId?.apply {
                            setTextColor(Color.RED)
                            setTypeface(null, android.graphics.Typeface.BOLD)
                        }
                        // Posts DismissRunnable on the decor view to close the dialog after 15000
                        // ms. Nothing is posted if the window is null.
                        dialog.window?.decorView?.postDelayed(
                            DismissRunnable(dialog, 9),
                            15000
                        )
                        // Focus and menu update happen only when a source was found at the index.
                        fragment.binding!!.sourceSwitcherDelete.requestFocus()
                        (fragment.activity as? MainActivity)?.updateMenu()
                    }
                } else {
                    // Non-premium users get the toast and still have focus and the menu restored.
                    Toast.makeText(fragment.context, R.string.premium_required, Toast.LENGTH_SHORT).show()
                    fragment.binding!!.sourceSwitcherDelete.requestFocus()
                    (fragment.activity as? MainActivity)?.updateMenu()
                }
            }
            else -> {
                (fragment.activity as? MainActivity)?.updateMenu()
            }
        }
    }
}
