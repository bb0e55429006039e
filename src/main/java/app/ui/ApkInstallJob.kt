/*
 * Installs a downloaded APK in one of two ways, chosen by restart. With restart, it stores the
 * file path, marks the install pending and hides any SettingsFragment on MainActivity, then hands
 * the file to InstallNotifier and queues a ToastTask. Without restart, it resolves the final file
 * and stores its path. It then opens the system uninstall screen for this app, or falls back to
 * the app details page or a direct install.
 */
package app.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R

import java.io.File

/**
 * install returns the Boolean from postDelayed on the restart path and Unit on every other path,
 * which is why its return type is Any.
 */
class ApkInstallJob(val updater: ApkUpdater, val apkName: String, val restart: Boolean, val apkFile: File) {
    suspend fun install(): Any {
        val prefs = updater.prefs
        val context = updater.activity
        val notifier = InstallNotifier(context, apkName, updater)
        if (restart) {
            // The path is stored before the fragment and install steps run, and apply() writes it
            // in the background.
            prefs.edit()
                .putString("pending_apk_path", apkFile.absolutePath)
                .apply()
            // Other activities skip the pending flag, the fragment hiding and prepareForInstall,
            // but still reach notifier.install.
            if (context is MainActivity) {
                AppSettings.setInstallPending(true)
                val fm = context.supportFragmentManager
                val settingsFragment = fm.fragments.filterIsInstance<SettingsFragment>().firstOrNull()
                settingsFragment?.let {
                    fm.beginTransaction().hide(it).commitAllowingStateLoss()
                }
                context.prepareForInstall()
            }
            notifier.install(apkFile)
            // postDelayed returns true when the task was queued on the main looper, and ToastTask
            // runs about 1000 ms later.
            return Handler(Looper.getMainLooper()).postDelayed(ToastTask(updater, 5), 1000)
        }
        var finalApkFile = apkFile
        // resolveApk may return null, and then the apkFile passed in is kept.
        val resolvedApk = ApkUpdater.resolveApk(updater, finalApkFile, apkName)
        if (resolvedApk != null) finalApkFile = resolvedApk
        prefs.edit()
            .putString("pending_apk_path", finalApkFile.absolutePath)
            .apply()
        val notifierContext = notifier.context
        // A missing or unreadable file only shows install_failed, and no uninstall screen is
        // opened.
        if (finalApkFile.exists() && finalApkFile.canRead()) {
            try {
                // 依次嘗試卸載界面，都不可用時打開應用詳情頁
                var intent = Intent("android.intent.action.DELETE")
                intent.data = Uri.parse("package:" + notifierContext.packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                var componentName: ComponentName? = intent.resolveActivity(notifierContext.packageManager)
                if (componentName == null) {
                    intent = Intent("android.intent.action.UNINSTALL_PACKAGE")
                    intent.data = Uri.parse("package:" + notifierContext.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    componentName = intent.resolveActivity(notifierContext.packageManager)
                    // resolveActivity gives null when no activity handles an intent, so the
                    // details page is tried only when neither uninstall action resolves;
                    // notifier.install runs whether or not that page opened.
                    if (componentName == null) {
                        try {
                            val settingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                            settingsIntent.data = Uri.parse("package:" + notifierContext.packageName)
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            notifierContext.startActivity(settingsIntent)
                            notifier.showMessage("\u8acb\u5728\u8a2d\u7f6e\u4e2d\u624b\u52d5\u5378\u8f09\u61c9\u7528\u5f8c\u5b89\u88dd")
                        } catch (e: Exception) {
                            notifier.showMessage("\u7121\u6cd5\u555f\u52d5\u5378\u8f09\uff0c\u8acb\u624b\u52d5\u5378\u8f09\u5f8c\u5b89\u88dd")
                        }
                        notifier.install(finalApkFile)
                        return Unit
                    }
                }
                // This line is reached only when DELETE or UNINSTALL_PACKAGE resolved, and no
                // install call follows. The message points to finalApkFile.parent and apkName
                // instead.
                notifierContext.startActivity(intent)
                notifier.showMessage(
                    "\u8acb\u5378\u8f09\u61c9\u7528\u5f8c\uff0c\u5728 " + finalApkFile.parent
                        + " \u76ee\u9304\u4e2d\u6253\u958b " + notifier.apkName + " \u5b89\u88dd\u65b0\u7248\u672c"
                )
            } catch (e: Exception) {
                // Any failure while starting an uninstall screen falls back to a message plus a
                // direct install of finalApkFile.
                notifier.showMessage("\u5378\u8f09\u5931\u6557\uff0c\u8acb\u624b\u52d5\u5378\u8f09\u5f8c\u5b89\u88dd")
                notifier.install(finalApkFile)
            }
        } else {
            notifier.showToast(R.string.install_failed)
        }
        return Unit
    }
}
