/*
 * Builds and shows an update prompt over owner.activity. Any SettingsFragment is removed first.
 * One or two styled buttons are then placed in a horizontal row and set as the view of an
 * AlertDialog anchored to the top-end corner. The title button always exists and gets
 * ConfirmClickListener with onInstall. The actName button exists only when actName is non-empty
 * and gets CancelClickListener with onCancel. The dialog closes itself after 20 seconds if it is
 * still showing. Any exception while building falls back to a Toast of message and, when force is
 * set, a call to owner.onForcedUpdateFailed().
 */
package app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.solvono.yourtv.R
import kotlin.jvm.internal.Ref

class UpdateDialogRunnable(
    private val owner: ApkUpdater,
    private val actName: String,
    private val force: Boolean,
    private val message: String,
    private val showStoreBtn: Boolean,
    private val title: String,
    private val onInstall: () -> Unit,
    private val onCancel: () -> Unit
) : Runnable {
    override fun run() {
        val activity = owner.activity
        try {
            val frag = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().firstOrNull()
            if (frag != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit() would throw.
                activity.supportFragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss()
            }

            val buttonContainer = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(20, 0, 20, 10)
            }

            val btnUpgrade = Button(activity).apply {
                text = title
                setTextColor(Color.WHITE)
                paint.isFakeBoldText = true
                setPadding(20, 10, 20, 10)
                // With an empty actName this button wraps its content with weight 0 and a 20px
                // left margin. Otherwise it gets width 0 and weight 1, so it splits the row
                // equally with btnInstall.
                layoutParams = LinearLayout.LayoutParams(
                    if (actName.isEmpty()) ViewGroup.LayoutParams.WRAP_CONTENT else 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    if (actName.isEmpty()) 0f else 1f
                ).apply { setMargins(if (actName.isEmpty()) 20 else 0, 0, 20, 0) }
                setBackgroundDrawable(GradientDrawable().apply {
                    setColor(Color.parseColor("#80000000"))
                    cornerRadius = 8f
                    setStroke(2, Color.parseColor("#FFFFFF"))
                })
            }

            var btnInstall: Button? = null
            if (actName.isNotEmpty()) {
                btnInstall = Button(activity).apply {
                    text = actName
                    setTextColor(Color.WHITE)
                    paint.isFakeBoldText = true
                    setPadding(20, 10, 20, 10)
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply { setMargins(20, 0, 0, 0) }
                    setBackgroundDrawable(GradientDrawable().apply {
                        setColor(Color.parseColor("#80000000"))
                        cornerRadius = 8f
                        setStroke(2, Color.parseColor("#FFFFFF"))
                    })
                }
            }

            // btnInstall may be null here when actName is empty, so the Ref can hold null.
            btnUpgrade.onFocusChangeListener = ButtonFocusListener(btnUpgrade, Ref.ObjectRef<Button?>().apply { this.element = btnInstall })
            btnInstall?.onFocusChangeListener = ButtonFocusListener(Ref.ObjectRef<Button?>().apply { this.element = btnInstall }, btnUpgrade)
            // btnInstall is added before btnUpgrade, so it comes first in the horizontal row.
            btnInstall?.let { buttonContainer.addView(it) }
            buttonContainer.addView(btnUpgrade)

            val release = owner.release
            // Example: with force true and a non-null description, the message is the
            // latest_version text, a newline, then the description. In every other case it is
            // message.
            val dlgMessage = if (force && release?.description != null) activity.getString(R.string.latest_version, release.versionName) + "\n" + release.description else message
            
            val dlg = AlertDialog.Builder(activity).setMessage(dlgMessage).setView(buttonContainer).setCancelable(true).create().apply {
                setOnKeyListener(DialogKeyListener(this, owner))
                show()
                
                // These listeners receive the created dialog itself, so they are attached inside
                // apply after show().
                btnUpgrade.setOnClickListener(ConfirmClickListener(this, onInstall, force, owner))
                btnInstall?.setOnClickListener(CancelClickListener(this, onCancel, owner, 2))

                // btnInstall gets focus only when showStoreBtn is true and it exists; otherwise
                // btnUpgrade does. post defers the request until the view is attached.
                val targetView = (if (showStoreBtn) btnInstall else null) ?: btnUpgrade
                targetView.post { targetView.requestFocus() }
                
                // 20 秒后自动关闭对话框
                val dialog = this
                Handler(Looper.getMainLooper()).postDelayed({
                    // Checking isShowing and isFinishing keeps the timer from dismissing a dialog
                    // that is already closed or whose activity is finishing.
                    if (dialog.isShowing && !owner.activity.isFinishing) dialog.dismiss()
                }, 20000L)
            }

            dlg.window?.apply {
                attributes = attributes.apply {
                    val density = activity.resources.displayMetrics.density
                    // The size is converted from 330×150 dp; for example, density 2.0 gives
                    // 660×300 px. x and y then shift the dialog 50px in from the top-end corner.
                    width = (330 * density).toInt()
                    height = (150 * density).toInt()
                    gravity = Gravity.TOP or Gravity.END
                    x = -50
                    y = 50
                }
                setBackgroundDrawable(GradientDrawable().apply {
                    setColor(Color.parseColor("#4D000000"))
                    cornerRadius = 16f
                    setStroke(2, Color.parseColor("#FF666666"))
                })
            }

            // The message TextView only exists after show(), and the lookup is null-safe.
            dlg.findViewById<TextView>(android.R.id.message)?.apply {
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#FFFFFFFF"))
                setPadding(0, 0, 0, 0)
                textSize = 16f
            }
        } catch (e: Exception) {
            // The plain message is still shown if building the dialog throws.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            if (force) owner.onForcedUpdateFailed()
        }
    }
}
