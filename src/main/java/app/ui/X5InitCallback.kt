/*
 * Receives QbSdk pre-init results. Only onViewInitFinished acts; onCoreInitFinished has an empty
 * body.
 */
package app.ui

import com.solvono.yourtv.R
import com.solvono.yourtv.YourTVApplication
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsDownloader

/**
 * 目标：处理腾讯 X5 WebView 内核预初始化完成后的回调动作。
 * 关键参数：application 为 YourTVApplication。
 * 对外承诺：初始化结果（isX5）写入 application.x5Ready；成功时提示安装成功并调用 AppSettings.setX5DownloadPending(false)；失败时立刻发起腾讯后台下载（TbsDownloader.startDownload）。
 */
class X5InitCallback(
    private val application: YourTVApplication
) : QbSdk.PreInitCallback {
    override fun onCoreInitFinished() {}
    
    override fun onViewInitFinished(isX5: Boolean) {
        // x5Ready is written before branching, so a failed init also leaves false recorded on the
        // application.
        application.x5Ready = isX5
        if (isX5) {
            val msg = application.getString(R.string.x5_download_install_success)
            YourTVApplication.showMessage(application, msg)
            AppSettings.setX5DownloadPending(false)
        } else {
            TbsDownloader.startDownload(application)
        }
    }
}
