/*
 * Shows the programme list of the channel now playing and brings the programme on air into view.
 * Both onCreateView and onHiddenChanged go through update, which builds a new ProgramAdapter each
 * time, so the list and its on-air mark follow the current channel and clock. Focus is set by a
 * posted task, after the scroll has laid the row out. Selection changes only report user activity
 * to MainActivity.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.data.EPG
import com.solvono.yourtv.databinding.ProgramBinding

/**
 * The programme list of the channel now playing; the programme on air is marked and focused.
 */
class ProgramFragment : Fragment(), SelectionListener {
    var binding: ProgramBinding? = null
    lateinit var viewModel: PlaylistViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so this fragment shares the view model instance with the
        // activity's other fragments.
        viewModel = ViewModelProvider(requireActivity()).get(PlaylistViewModel::class.java)
        val b = ProgramBinding.inflate(inflater, container, false)
        binding = b
        b.list.layoutManager = LinearLayoutManager(context)
        update()
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once this is null, update returns at once until a view is made again.
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment keeps its view, so showing it again must rebuild the list for the
        // present channel and time.
        if (!hidden) update()
    }

    /** Shows the current channel's programmes and focuses the one on air. */
    fun update() {
        val b = binding ?: return
        val programs = viewModel.currentChannel.value?.epgModel?.value ?: emptyList()
        // Current time in seconds, compared with the programmes' begin and end times.
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Begin is inclusive and end exclusive: with now = 1000, a programme from 900 to 1000 is
        // past and one from 1000 to 1100 is on air. With no match the result is -1, and nothing is
        // scrolled or focused.
        val onAir = programs.indexOfFirst { it.beginTime <= now && now < it.endTime }
        val adapter = ProgramAdapter(requireActivity(), b.list, programs, onAir)
        adapter.selectionListener = this
        b.list.adapter = adapter
        if (onAir >= 0) {
            (b.list.layoutManager as LinearLayoutManager).scrollToPosition(onAir)
            // Posted so that it runs after the scroll's layout; if the row still has no holder,
            // the task does nothing.
            b.list.post(ProgramFocusTask(adapter, onAir))
        }
    }

    override fun onSelectionTriggered(epg: EPG) {
        (activity as? MainActivity)?.notifyUserActivity()
    }
}
