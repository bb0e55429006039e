/*
 * Shows a text modal whose content comes from the public text field, which is set before the
 * fragment is shown. update writes the text and takes focus when the view is created and each time
 * the fragment is un-hidden. The binding is cleared in onDestroyView, so update does nothing until
 * a new view exists.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvono.yourtv.databinding.ModalBinding

/**
 * Modal (layout modal, tag "ModalFragment"): a text, e.g. the address of the remote-settings
 * page. A tap closes it.
 */
class ModalFragment : Fragment() {
    private var binding: ModalBinding? = null

    var text: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ModalBinding.inflate(inflater, container, false)
        binding!!.modal.setOnClickListener(ClickActionListener(this, 3))
        binding!!.modal.setOnTouchListener(ClickOnTouchListener())
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = update()

    override fun onHiddenChanged(hidden: Boolean) {
        // A hidden fragment keeps its view, so text changed while hidden reaches the screen only
        // here.
        if (!hidden) update()
    }

    private fun update() {
        val b = binding ?: return
        b.modalText.text = text
        b.modal.requestFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "ModalFragment"
    }
}
