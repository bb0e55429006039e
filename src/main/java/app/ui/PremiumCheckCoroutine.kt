/*
 * Extension functions on MainActivity that play a channel by index, wait for startup, run the
 * verification check and refresh the menu. validatePremium gets an AuthCheckResult through
 * requestVerifyResult on the IO dispatcher and branches on its status. Depending on that status it
 * launches the success or failure handler, or shows the expired dialog or the register dialog. The
 * register dialog's onRegistered callback launches validatePremium again, so a successful
 * registration goes back through the same check. refreshAndShowMenu updates the menu from
 * viewModel.groups and then starts reloadAfterDelay on IO without waiting for it.
 */
package app.ui

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================================
// MainActivity 扩展函数 — 播放 / 启动等待 / 会员验证 / 刷新菜单
// ============================================================

/**
 * 按序号播放频道。
 */
internal suspend fun MainActivity.playChannelAt(index: Int) {
    System.currentTimeMillis()
    // getOrNull yields null for an index outside the list, such as -1 or channels.size, so nothing
    // is selected in that case.
    viewModel.channels.getOrNull(index)?.let { viewModel.selectChannel(it) }
}

/**
 * 启动时最多等待 15 秒。
 */
internal suspend fun MainActivity.awaitStartup() {
    // The 15000 passed here is the wait limit in milliseconds.
    awaitReady(15000L)
}

/**
 * 在 IO 线程请求验证结果。
 */
internal suspend fun MainActivity.requestVerifyResult(): AuthCheckResult =
    withContext(Dispatchers.IO) { Authenticator2.verify(this@requestVerifyResult) }

/**
 * 会员验证：
 * - 在 IO 线程获取验证结果
 * - 按状态分别处理：通过 / 会员过期 / 需要注册 / 验证失败
 */
internal suspend fun MainActivity.validatePremium() {
    // requestVerifyResult already switches to IO itself, so this outer withContext only adds
    // another hop to the same dispatcher.
    val result = withContext(Dispatchers.IO) { requestVerifyResult() }

    // Branching is on the enum ordinal, so the declaration order of the status constants decides
    // the branch. For example, the first constant (ordinal 0) is treated as success, and
    // reordering the constants changes the mapping.
    when (result.status.ordinal) {
        // ── 验证通过 ──
        0 -> lifecycleScope.launch { handleVerifySuccess(result) }
        // ── 会员过期 → 显示赞助对话框 ──
        1 -> showPremiumExpiredDialog(result)
        // ── 未注册 → 显示注册对话框 ──
        2 -> showRegisterDialog()
        // ── 其他 → 提示失败 ──
        else -> {
            // The toast appears before the failure handler starts, and it is shown whatever that
            // handler later does.
            Toast.makeText(this, R.string.auth_failed_retry, Toast.LENGTH_LONG).show()
            lifecycleScope.launch { handleVerifyFailure(result) }
        }
    }
}

private fun MainActivity.showPremiumExpiredDialog(result: AuthCheckResult) {
    val activity = this
    val onClose: () -> Unit = { activity.onPremiumExpiredClosed(result) }

    val scrollView = ScrollView(activity)
    // The scroll area is fixed at 90% of the screen height, so a 1920 px tall display gives 1728
    // px.
    scrollView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (scrollView.resources.displayMetrics.heightPixels * 0.9).toInt()
    )

    val layout = LinearLayout(activity)
    layout.orientation = LinearLayout.VERTICAL
    layout.setPadding(32, 12, 32, 12)
    layout.gravity = Gravity.CENTER_HORIZONTAL

    val titleView = TextView(activity)
    titleView.text = activity.getString(R.string.premium_expired)
    titleView.textSize = 18.0f
    titleView.setTextColor(Color.parseColor("#B71C1C"))
    titleView.setTypeface(null, Typeface.BOLD)
    titleView.gravity = Gravity.CENTER
    titleView.setBackgroundColor(Color.parseColor("#FFCDD2"))
    titleView.setPadding(32, 16, 32, 16)
    val titleParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    titleParams.bottomMargin = 16
    layout.addView(titleView, titleParams)

    val androidId = Authenticator2.getAndroidId(activity)
    val tipView = TextView(activity)
    val tip = activity.getString(R.string.sponsor_tip, androidId)
    val spannedTip = SpannableString(tip)
    // 高亮提示中的设备 ID
    val start = tip.indexOf(androidId)
    if (start >= 0) {
        spannedTip.setSpan(
            ForegroundColorSpan(Color.parseColor("#B71C1C")), start,
            androidId.length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannedTip.setSpan(
            StyleSpan(Typeface.BOLD), start, androidId.length + start,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    tipView.text = spannedTip
    tipView.textSize = 16.0f
    tipView.setTextColor(Color.parseColor("#FFFFFF"))
    tipView.setTypeface(null, Typeface.NORMAL)
    tipView.gravity = Gravity.CENTER
    tipView.setPadding(16, 8, 16, 8)
    val tipParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    tipParams.bottomMargin = 16
    layout.addView(tipView, tipParams)

    val payImage = ImageView(activity)
    payImage.setImageResource(R.drawable.yourtvpay)
    payImage.adjustViewBounds = true
    // maxHeight only limits the image because adjustViewBounds is set to true just above.
    payImage.maxHeight = 480
    val imageParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    imageParams.topMargin = 12
    imageParams.bottomMargin = 12
    payImage.layoutParams = imageParams
    layout.addView(payImage)

    val instructionView = TextView(activity)
    instructionView.text = activity.getString(R.string.sponsor_instruction)
    instructionView.textSize = 12.0f
    instructionView.gravity = Gravity.CENTER
    instructionView.setPadding(0, 0, 0, 16)
    val instructionParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    instructionParams.bottomMargin = 8
    layout.addView(instructionView, instructionParams)

    scrollView.addView(layout)
    // With setCancelable(false), back presses and outside taps do not close the dialog, so the
    // Close button is the only path to onPremiumExpiredClosed.
    AlertDialog.Builder(activity).setView(scrollView).setCancelable(false)
        .setPositiveButton(activity.getString(R.string.close)) { _, _ -> onClose() }
        .create().show()
}

private fun MainActivity.showRegisterDialog() {
    val activity = this
    val onExit: () -> Unit = { activity.finish() }
    // After registration, the whole verification runs again, which can open this dialog or the
    // expired dialog a second time.
    val onRegistered: () -> Unit = { activity.lifecycleScope.launch { activity.validatePremium() } }
    // The submitting flag is captured by the click listener and blocks repeated taps while a
    // submission is in progress. submitRegistration clears it through the trailing lambda.
    var submitting = false
    val androidId = Authenticator2.getAndroidId(activity)

    val layout = LinearLayout(activity)
    layout.orientation = LinearLayout.VERTICAL
    layout.setPadding(48, 32, 48, 32)

    val titleView = TextView(activity)
    titleView.text = activity.getString(R.string.register_title)
    titleView.textSize = 20.0f
    titleView.setTextColor(Color.parseColor("#D81E06"))
    titleView.gravity = Gravity.CENTER
    titleView.setPadding(0, 0, 0, 24)

    val emailInput = EditText(activity)
    emailInput.id = android.R.id.edit
    emailInput.hint = activity.getString(R.string.email_hint)
    emailInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    emailInput.setPadding(24, 24, 24, 48)

    val idView = TextView(activity)
    idView.text = activity.getString(R.string.android_id_label, androidId)
    idView.textSize = 18.0f
    idView.setPadding(0, 48, 0, 24)
    idView.gravity = Gravity.CENTER
    idView.setTextColor(Color.parseColor("#D32F2F"))
    idView.setTypeface(null, Typeface.BOLD)
    idView.setBackgroundColor(Color.parseColor("#FFEBEE"))
    idView.setPadding(32, 16, 32, 16)

    val tipView = TextView(activity)
    // The address combines the local IP with a fixed port. It is highlighted below only if the
    // formatted tip contains it.
    val address = "http://" + NetworkUtils.getLocalIpAddress() + ":34567"
    val tip = activity.getString(R.string.register_tip, address)
    val spannedTip = SpannableString(tip)
    // 高亮提示中的本机地址
    val start = tip.indexOf(address)
    if (start >= 0) {
        val end = address.length + start
        spannedTip.setSpan(
            ForegroundColorSpan(Color.parseColor("#1976D2")), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannedTip.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    tipView.text = spannedTip
    tipView.textSize = 14.0f
    tipView.setPadding(0, 16, 0, 32)
    tipView.gravity = Gravity.CENTER
    tipView.setTextColor(Color.GRAY)

    layout.addView(titleView)
    layout.addView(emailInput)
    layout.addView(idView)
    layout.addView(tipView)

    // The positive button gets a null listener here. A listener set through the builder would
    // dismiss the dialog on every click, even when the submission fails.
    val dialog = AlertDialog.Builder(activity).setView(layout).setCancelable(false)
        .setPositiveButton(activity.getString(R.string.submit_register), null)
        .setNegativeButton(R.string.exit) { _, _ -> onExit() }
        .create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    dialog.window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
    )
    // The focus request comes before show so the email field is focused when the dialog opens.
    // Together with SOFT_INPUT_STATE_VISIBLE this asks the system to show the keyboard.
    emailInput.requestFocus()
    dialog.setOnShowListener {
        // 自行处理提交按钮，避免对话框自动关闭
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (submitting) return@setOnClickListener
            submitting = true
            activity.submitRegistration(
                dialog, emailInput.text.toString().trim(), androidId, onRegistered, onExit
            ) { submitting = false }
        }
    }
    dialog.show()
}

/**
 * 延迟 1 秒后刷新菜单，再在 IO 线程重新加载。
 */
internal suspend fun MainActivity.refreshAndShowMenu() {
    // The fragment reference is read before the delay, so the same instance is refreshed after the
    // one-second wait.
    val menu = menuFragment
    delay(1000)
    menu.refresh()
    menu.updateItemCount(viewModel.groups.size())
    // The flag becomes true only when the default setting is enabled and there are zero groups.
    // With any group present it is false.
    viewModel.groups.isEmptyDefault =
        AppSettings.isDefaultEnabled() && viewModel.groups.size() == 0
    // This launch is not awaited, so this function returns right away while the reload runs on IO
    // two seconds later.
    lifecycleScope.launch(Dispatchers.IO) { reloadAfterDelay() }
}

/**
 * 延迟 2 秒后重新加载。
 */
internal suspend fun MainActivity.reloadAfterDelay() {
    delay(2000)
    // reload runs on whatever dispatcher the caller uses, which is IO when it is started from
    // refreshAndShowMenu.
    viewModel.reload()
}
