/*
 * Shows a full-screen help dialog whose text is read from an asset chosen by locale, with links
 * clickable and root clicks handed to ClickActionListener. The dialog closes itself after five
 * minutes unless its view is destroyed first.
 */
package app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.solvono.yourtv.databinding.HelpBinding

class HelpFragment : DialogFragment() {

    private var binding: HelpBinding? = null
    /**
     * Tied to the creating thread's looper; the !! throws if that thread has none.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private val dismissTimeoutMillis = 5 * 60 * 1000L // 5分钟

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = HelpBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Drops the pending auto-dismiss so it cannot fire after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.run {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Hides the status and navigation bars; sticky immersive mode lets a swipe show
                // them briefly.
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val language = resources.configuration.locale.language
        // Examples: en-US gives help_en, zh-TW gives help_tw, zh-CN or zh-HK gives help_cn, fr-FR
        // falls back to help_en.
        val helpFile = when {
            language == "en" -> "help_en.txt"
            language.startsWith("zh") && resources.configuration.locale.country == "TW" -> "help_tw.txt"
            language.startsWith("zh") -> "help_cn.txt"
            else -> "help_en.txt"
        }

        val help = try {
            // A missing or unreadable asset shows the error text instead of crashing.
            requireContext().assets.open(helpFile).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "Loading help failed: ${e.message}"
        }
        binding!!.helpText.text = help
        binding!!.helpText.movementMethod = LinkMovementMethod.getInstance()
        binding!!.root.setOnClickListener(ClickActionListener(this, 1))
        // dismissAllowingStateLoss avoids an exception if state was already saved.
        handler.postDelayed({ dismissAllowingStateLoss() }, dismissTimeoutMillis)
    }
}
