/*
 * Shows the message over the player. The text reaches the view only when the view is created and
 * each time the fragment is shown again, so changing message while it is visible does not redraw
 * it.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.databinding.ErrorBinding

/** Error overlay (layout error): a message over the player; a tap dismisses it. */
class ErrorFragment : Fragment() {
    private var binding: ErrorBinding? = null

    /** The text shown; set before the fragment is shown. */
    var message: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ErrorBinding.inflate(inflater, container, false)
        binding!!.root.setOnClickListener(ClickActionListener(this, 0))
        binding!!.root.setOnTouchListener(ClickOnTouchListener())
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The binding was set in onCreateView just before, so the assertion holds here.
        binding!!.msg.text = message
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) binding?.msg?.text = message
    }

    fun dismissError() {
        (activity as? MainActivity)?.hideFragment(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the binding is cleared, onHiddenChanged does nothing until a new view exists.
        binding = null
    }
}
