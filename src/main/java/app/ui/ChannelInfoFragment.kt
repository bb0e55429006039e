/*
 * Fills the info overlay from the view model's current channel each time its view is created or it
 * is shown again. The title falls back to the channel name, and the description is first the
 * channel's own, then replaced by any string the SourceTasks call returns. Every redraw restarts
 * the hide delay.
 */
package app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.databinding.InfoBinding
import kotlinx.coroutines.launch

/**
 * Channel info overlay (layout info, MainActivity.infoFragment): logo, name and, for IPTV, the
 * video size of the current channel. It hides itself after 5 s.
 */
class ChannelInfoFragment : Fragment() {
    private var binding: InfoBinding? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { (activity as? MainActivity)?.hideFragment(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = InfoBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = update()

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) update() else handler.removeCallbacks(hideRunnable)
    }

    private fun update() {
        val b = binding ?: return
        // With no current channel, nothing is redrawn and no hide is posted.
        val ch = (activity as? MainActivity)?.viewModel?.currentChannel?.value ?: return
        b.title.text = ch.tv.title.ifEmpty { ch.tv.name }
        b.desc.text = ch.tv.description ?: ""
        if (ch.tv.logo.isNotEmpty()) Glide.with(this).load(ch.tv.logo).into(b.logo)
        // Scoped to the view lifecycle, so the call is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            (SourceTasks(5, this@ChannelInfoFragment).invoke(this) as String?)?.let { b.desc.text = it }
        }
        // Removing first makes repeated redraws restart the 5 s rather than stack hides.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 5000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(hideRunnable)
        binding = null
    }
}
