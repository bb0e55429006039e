package app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.databinding.SourcesBinding

/**
 * Fragment for changing selected sources.
 */
class SourcesFragment : DialogFragment() {
    private var binding: SourcesBinding? = null
    private lateinit var viewModel: PlaylistViewModel
    /**
     * This throws if the constructing thread has no looper.
     */
    private val handler = Handler(Looper.myLooper()!!)

    /**
     * Delay after which the empty state is checked again.
     */
    private val timeoutMs = 15000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SourcesBinding.inflate(inflater, container, false)
        // The binding is non-null only between onCreateView and onDestroyView, and every !! below
        // relies on that.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // This drops a pending timeoutRunnable so it cannot touch the view after the binding is
        // cleared.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            // Hide the status bars
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams
                    .FLAG_FULLSCREEN)
            // Hide the navigation bar
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]
        val activity = requireActivity()
        val application = activity.applicationContext as YourTVApplication
        val adapter = SourcesAdapter(activity, binding!!.list, viewModel.sources)
        binding!!.list.adapter = adapter
        binding!!.list.layoutManager = LinearLayoutManager(context)
        binding!!.list.layoutParams.width = application.scaleSize(binding!!.list.layoutParams.width)
        adapter.fragment = this
        // Scroll to the selected source, or to the first one when none is selected
        val scrollPos = if (viewModel.sources.h() > -1) viewModel.sources.h() else 0
        adapter.list.post(RecyclerScrollTask(adapter, scrollPos, 3))
        // The empty state is checked again after 15000 ms, in addition to the checks on observed
        // changes.
        handler.postDelayed(timeoutRunnable, timeoutMs)

        viewModel.sources.b.observe(this) {
            adapter.notifyDataSetChanged()
            updateEmptyState()
        }

        viewModel.sources.c.observe(this) {
            adapter.notifyDataSetChanged()
        }

        viewModel.sources.d.observe(this) {
            adapter.notifyDataSetChanged()
            updateEmptyState()
        }

        updateEmptyState()
    }

    fun updateEmptyState() {
        // The empty-state content is visible only when A() returns 0.
        if (viewModel.sources.A() == 0) {
            binding!!.content.visibility = View.VISIBLE
        } else {
            binding!!.content.visibility = View.GONE
        }
    }

    private val timeoutRunnable =
        Runnable { updateEmptyState() }
}
