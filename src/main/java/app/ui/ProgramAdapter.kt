/*
 * Binds a fixed list of EPG entries into focusable rows showing a time range and title at the
 * app's scaled text size. Each bound row gets a focus listener and a key listener that receive
 * this adapter and the row position, and its colours mark the row at liveIndex as live.
 * selectionListener and focusedView are public mutable fields not set here.
 */
package app.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvono.yourtv.Utils
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.data.EPG
import com.solvono.yourtv.databinding.ProgramItemBinding

class ProgramAdapter(
    val activity: FragmentActivity,
    val recyclerView: RecyclerView,
    val programs: List<EPG>,
    val liveIndex: Int,
) : RecyclerView.Adapter<ProgramViewHolder>() {
    /**
     * The cast assumes the activity's application is YourTVApplication; any other type throws
     * ClassCastException.
     */
    val app: YourTVApplication = activity.applicationContext as YourTVApplication
    var selectionListener: SelectionListener? = null
    var focusedView: View? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ProgramViewHolder {
        // attachToRoot is false so RecyclerView attaches the row itself.
        val binding = ProgramItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        // Title and description share the size scaled from the title's text size.
        val textSize = app.scaleTextSize(binding.title.textSize)
        binding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        binding.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // Rows stay focusable in touch mode too, so focus is not limited to key navigation.
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        return ProgramViewHolder(activity, binding)
    }

    override fun onBindViewHolder(
        holder: ProgramViewHolder,
        position: Int,
    ) {
        val epg = programs[position]
        val view = holder.itemView
        // Listeners are replaced on every bind because holders are recycled; without this a reused
        // row would report its old entry and position.
        view.setOnFocusChangeListener(EpgFocusListener(this, epg, position, holder, view))
        view.setOnKeyListener(KeyNavigationListener(position, this, 1))
        holder.binding.title.text = "${Utils.formatTime(epg.beginTime)}-${Utils.formatTime(epg.endTime)}"
        holder.binding.description.text = epg.title
        // The live row is marked from the start, not only after a focus change.
        holder.setFocusColors(view.hasFocus(), position == liveIndex)
    }

    /**
     * The count follows the list given at construction, which the adapter never changes.
     */
    override fun getItemCount() = programs.size
}
