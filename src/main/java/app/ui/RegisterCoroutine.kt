/*
 * Packs two unrelated suspend jobs into one class, picked by which public constructor is called.
 * Each constructor fills only its own group of lateinit fields, so the other group stays unset and
 * reading it throws UninitializedPropertyAccessException. run is the single entry point; it
 * returns FileContentHandler's result in mode 1 and Unit in mode 0.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.Toast
import com.solvono.yourtv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.io.File

// mode 0：提交注册并更新对话框；mode 1：记录时间戳，读取文件后在主线程继续处理
class RegisterCoroutine private constructor(private val mode: Int) {

    /**
     * Registration fields, set only by the first public constructor.
     */
    private lateinit var registerCode: String
    private lateinit var userName: String
    private lateinit var context: Context
    private lateinit var onRegistered: () -> Unit
    private lateinit var onRegisterSuccess: (Boolean) -> Unit
    private lateinit var dialog: AlertDialog
    private lateinit var registerBtn: Button
    private lateinit var submitting: Ref.BooleanRef

    /**
     * File-handling fields, set only by the second public constructor.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var viewModel: PlaylistViewModel
    private lateinit var file: File
    private lateinit var source: String
    private lateinit var timeKey: String
    private lateinit var label: String
    private lateinit var url: String
    private lateinit var extra: String

    constructor(
        registerCode: String,
        userName: String,
        context: Context,
        onRegistered: () -> Unit,
        onRegisterSuccess: (Boolean) -> Unit,
        dialog: AlertDialog,
        registerBtn: Button,
        submitting: Ref.BooleanRef,
    ) : this(0) {
        this.registerCode = registerCode
        this.userName = userName
        this.context = context
        this.onRegistered = onRegistered
        this.onRegisterSuccess = onRegisterSuccess
        this.dialog = dialog
        this.registerBtn = registerBtn
        this.submitting = submitting
    }

    constructor(
        prefs: SharedPreferences,
        viewModel: PlaylistViewModel,
        file: File,
        source: String,
        timeKey: String,
        label: String,
        url: String,
        extra: String,
    ) : this(1) {
        this.prefs = prefs
        this.viewModel = viewModel
        this.file = file
        this.source = source
        this.timeKey = timeKey
        this.label = label
        this.url = url
        this.extra = extra
    }

    suspend fun run(): Any? {
        return if (mode == 0) {
            registerDialog()
        } else {
            saveAndRegister()
        }
    }

    /**
     * Only the network call moves to IO; the Toasts and view updates run on the caller's
     * dispatcher, so that must be the main thread.
     */
    private suspend fun registerDialog() {
        try {
            // If this call throws, the finally block still runs and the exception then propagates
            // out of run.
            val success = withContext(Dispatchers.IO) { RegisterEmailCall(userName, registerCode).invoke() }
            if (success) {
                Toast.makeText(context, context.getString(R.string.register_success), Toast.LENGTH_LONG).show()
                onRegistered()
                onRegisterSuccess(true)
                dialog.dismiss()
            } else {
                Toast.makeText(context, context.getString(R.string.register_failed), Toast.LENGTH_LONG).show()
                registerBtn.isEnabled = true
                registerBtn.text = context.getString(R.string.submit_register)
            }
        } finally {
            // Runs after success, failure or an exception, holding the submitting flag for 3000 ms
            // before clearing it.
            delay(3000)
            submitting.element = false
            // 对话框已关闭时直接结束
            if (!dialog.isShowing) return
            // Reached only while the dialog is still showing, so the button is reset for another
            // try.
            registerBtn.isEnabled = true
            registerBtn.text = context.getString(R.string.submit_register)
        }
    }

    private suspend fun saveAndRegister(): Any? {
        // The timestamp is written before reading, so it stays even if readText throws.
        prefs.edit().apply { putLong(timeKey, System.currentTimeMillis()); apply() }
        val content = file.readText()
        // Content is read on the caller's dispatcher, then FileContentHandler runs on Main and its
        // result becomes run's result.
        return withContext(Dispatchers.Main) { FileContentHandler(prefs, viewModel, file, label, source, content, url, extra).invoke() }
    }
}
