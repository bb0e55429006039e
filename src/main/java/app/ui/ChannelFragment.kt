package app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.databinding.ChannelBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Channel-number and clock overlay (layout channel): the number of the channel being switched to
 * and the time; it hides itself after 3 s.
 */
class ChannelFragment : Fragment() {
    private var binding: ChannelBinding? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { (activity as? MainActivity)?.hideFragment(this) }

    /** The channel number shown; setting it redraws the overlay and restarts its 3 s hide. */
    var number: Int = -1
        set(value) { field = value; update() }

    /** Digits typed with the number keys; a short pause after the last one plays the channel with that number. */
    private var typed = ""
    private val chooseRunnable = Runnable {
        val vm = (activity as? MainActivity)?.viewModel
        vm?.channels?.firstOrNull { it.tv.number == typed.toInt() }?.let { vm.selectChannel(it) }
        typed = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ChannelBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = update()

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) update() else handler.removeCallbacks(hideRunnable)
    }

    private fun update() {
        val b = binding ?: return
        b.content.text = if (number >= 0) number.toString() else ""
        b.time.visibility = if (AppSettings.showTime()) View.VISIBLE else View.GONE
        b.time.text = SimpleDateFormat(if (AppSettings.displaySeconds()) "HH:mm:ss" else "HH:mm", Locale.getDefault()).format(Date())
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 3000)
    }

    /** A number key: the digit joins the number shown, and the channel is chosen after a short pause. */
    fun typeDigit(main: MainActivity, digit: Int) {
        typed = (typed + digit).takeLast(4)
        number = typed.toInt()
        main.showFragment(this)
        handler.removeCallbacks(chooseRunnable)
        handler.postDelayed(chooseRunnable, 1500)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(hideRunnable)
        binding = null
    }
}
