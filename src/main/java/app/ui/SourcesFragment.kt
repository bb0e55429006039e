/*
 * Shows the playlist sources from the activity-scoped PlaylistViewModel as a full-screen dialog
 * list, scrolled to the checked entry or to the first one. The view model's removed and added
 * events go to SourceListChangeFunction, while changed events refresh the whole adapter. The
 * empty-state text is visible only while there are no sources. The binding exists only between
 * onCreateView and onDestroyView, and onDestroyView cancels the handler's delayed check so that
 * the check cannot run against a null binding.
 */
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
import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.FragmentSourceSelectBinding

/**
 * Fragment for changing selected sources.
 */
class SourcesFragment : DialogFragment() {
    private var binding: FragmentSourceSelectBinding? = null
    private lateinit var viewModel: PlaylistViewModel
    /**
     * Looper.myLooper() is null on a thread without a looper, so creating the fragment on such a
     * thread fails here.
     */
    val handler = Handler(Looper.myLooper()!!)

    /**
     * Delay after which the empty state is checked again.
     */
    val timeoutMs = 15000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSourceSelectBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, any binding!! access throws, which is why pending handler callbacks are
        // removed next.
        binding = null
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
        // The view model is held by the activity, so it outlives this dialog.
        viewModel = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]
        val activity = requireActivity()
        val application = activity.applicationContext as YourTVApplication
        val adapter = PlaylistSourceAdapter(activity, binding!!.sourceList, viewModel.sources)
        binding!!.sourceList.adapter = adapter
        binding!!.sourceList.layoutManager = LinearLayoutManager(context)
        binding!!.content.layoutParams.width = application.scaleSize(binding!!.content.layoutParams.width)
        binding!!.sourceCount.setText(R.string.no_sources)
        adapter.fragment = this
        // Scroll to the selected source, or to the first one when none is selected
        val scrollPos = if (viewModel.sources.checked > -1) viewModel.sources.checked else 0
        adapter.recyclerView.post(RecyclerScrollTask(adapter, scrollPos, RecyclerScrollTask.SCROLL))
        handler.postDelayed(timeoutRunnable, timeoutMs)

        // Observers use the fragment itself as lifecycle owner, not its view lifecycle.
        viewModel.sources.removed.observe(this) {
            // The last argument tells the kind of change: 0 for removals here, 1 for additions
            // below.
            SourceListChangeFunction(adapter, this, 0).invoke(it)
        }

        viewModel.sources.changed.observe(this) {
            adapter.notifyDataSetChanged()
        }

        viewModel.sources.added.observe(this) {
            SourceListChangeFunction(adapter, this, 1).invoke(it)
        }

        updateEmptyState()
    }

    fun updateEmptyState() {
        // The empty-state text is visible only when there is no source.
        if (viewModel.sources.size() == 0) {
            binding!!.sourceCount.visibility = View.VISIBLE
        } else {
            binding!!.sourceCount.visibility = View.GONE
        }
    }

    /**
     * The runnable is created with the fragment object, before any lifecycle call posts it.
     */
    val timeoutRunnable =
        Runnable { updateEmptyState() }
}
