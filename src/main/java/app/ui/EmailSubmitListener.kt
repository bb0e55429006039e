/*
 * Validates a trimmed email when the submit button is tapped and, if it passes, starts
 * registration. The shared Ref.BooleanRef and the button are passed together with the other
 * arguments to RegisterCoroutine, on a coroutine that runs on the main dispatcher. Nothing in this
 * listener clears isSubmitting or re-enables the button, so that is left to whatever code
 * RegisterCoroutine runs. Blank or malformed input never reaches that coroutine.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.solvono.yourtv.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 目标：邮箱注册时提交按钮的点击监听器，处理电子邮件格式校验并发起注册协程。
 * 关键参数：context 为上下文，emailInput 为输入框控件，submitButton 为提交按钮，isSubmitting 为提交中标记位（禁止重复提交），endpoint、repository、callback、dialog 原样传给注册协程。
 * 对外承诺：校验非空并符合邮件规则，拒绝无效格式或重复提交；提交时禁用按钮并更改文本。
 * 规则：
 * - 先去除前后空白，再匹配 EMAIL_ADDRESS 标准正则表达式；
 */
class EmailSubmitListener(
    private val isSubmitting: Ref.BooleanRef,
    private val context: Context,
    private val emailInput: EditText,
    private val submitButton: Button,
    private val endpoint: String,
    private val repository: () -> Unit,
    private val callback: (Boolean) -> Unit,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        /**
         * 目标：当注册正在请求时，防止重复点击再次发起提交。
         * 对外承诺：拦截并只显示当前在提交中的提示词。
         */
        if (isSubmitting.element) {
            Toast.makeText(context, context.getString(R.string.submitting), Toast.LENGTH_SHORT).show()
            return
        }

        val email = emailInput.text.toString().trim()

        /**
         * 目标：在提交注册请求前，做本地的电子邮箱格式检查；
         * 关键参数：EMAIL_ADDRESS 是 Patterns 中标准的正则匹配规则。如果为空或格式不正确，立刻通过 Toast 提示并终止提交。
         * 对外承诺：无效邮箱完全拦截，输入框重新获取焦点以便重新输入。
         */
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(context, context.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
            emailInput.requestFocus()
            return
        }

        // The flag is set synchronously before launch. A second tap that arrives before the
        // coroutine starts therefore hits the isSubmitting check above and returns.
        isSubmitting.element = true
        submitButton.isEnabled = false
        submitButton.text = context.getString(R.string.registering)
        
        /**
         * 目标：锁定 isSubmitting、禁用按钮并把文字改为 "注册中..." 后，在主线程协程中发起注册。
         */
        CoroutineScope(Dispatchers.Main).launch {
            app.ui.RegisterCoroutine(endpoint, email, context, repository, callback, dialog, submitButton, isSubmitting).run()
        }
    }
}
