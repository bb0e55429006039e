package app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solvono.yourtv.YourTVApplication
import com.tencent.smtt.sdk.WebView
import java.io.ByteArrayInputStream

/**
 * Plays a WEBVIEW channel: its page in an X5 WebView while the alternative engine is chosen and
 * ready, else in the system WebView, with the page's video started and filling the view.
 * Requests matching webview_loading_blacklist.json (page host -> URL parts) are not loaded.
 */
class WebFragment : Fragment() {
    var webView: android.webkit.WebView? = null
    /** True once the page has finished loading. */
    var isReady = false
    private var url = ""
    private var blacklist: Map<String, List<String>> = emptyMap()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("UNCHECKED_CAST")
        blacklist = ResourceLoader(0, ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]).invoke()
                as Map<String, List<String>>
        val view = if (AppSettings.webviewType() && YourTVApplication.instance.x5Ready) WebView(requireContext())
            else android.webkit.WebView(requireContext())
        view.isFocusable = true
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                isReady = false
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                isReady = true
                injectPlaybackJs()
            }

            override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest): WebResourceResponse? {
                val blocked = blacklist[Uri.parse(this@WebFragment.url).host ?: ""] ?: return null
                val target = request.url.toString()
                return if (blocked.any { target.contains(it) }) {
                    WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                } else null
            }
        }
        webView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load(arguments?.getString(ARG_URL) ?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        webView?.destroy()
        webView = null
    }

    fun load(url: String) {
        this.url = url
        isReady = false
        webView?.loadUrl(url)
        // A page still loading after 15 s is loaded again.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ if (!isReady) ResourceLoader(1, this).invoke() }, 15000L)
    }

    /** Loads the channel page again. */
    fun refresh() {
        if (url.isNotEmpty()) load(url)
    }

    fun reloadContent() {
        webView?.reload()
    }

    fun requestContentFocus() {
        webView?.requestFocus()
    }

    /** Resumes the view and the page's videos, e.g. in the PiP window. */
    fun resumePlayback() {
        webView?.onResume()
        webView?.evaluateJavascript("document.querySelectorAll('video').forEach(v => v.play());", null)
    }

    /** Starts the page's video unmuted and makes it fill the view. */
    fun injectPlaybackJs() {
        webView?.evaluateJavascript(
            """
            (() => {
                const video = document.querySelector('video');
                if (!video) return;
                video.muted = false;
                video.style.cssText = 'position:fixed;left:0;top:0;width:100%;height:100%;z-index:2147483647;background:#000;object-fit:contain';
                video.play();
            })();
            """.trimIndent(),
            null
        )
    }

    companion object {
        private const val ARG_URL = "url"

        fun newInstance(url: String) = WebFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
