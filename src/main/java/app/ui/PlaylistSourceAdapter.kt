/*
 * Lists the playlist sources as switches and checks the rows held in the adapter's Selection,
 * which starts from the model's checked position. A click selects the row through
 * RecyclerScrollTask. It then asks the view model, on the activity's lifecycle scope, to add that
 * source, which fetches, caches and activates it. Any failure is shown as a message.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.databinding.ItemSourceBinding
import kotlinx.coroutines.launch

/**
 * The adapter of SourcesFragment: one item_source switch per playlist source, the active one
 * checked. Choosing a row makes that source active and loads it.
 */
class PlaylistSourceAdapter(
    private val activity: FragmentActivity,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val sources: PlaylistViewModel.SourcesModel
) : RecyclerView.Adapter<PlaylistSourceAdapter.Holder>() {
    @JvmField var fragment: SourcesFragment? = null
    @JvmField val selection = Selection()

    /** Which rows show as checked. */
    inner class Selection {
        // Built once from sources.checked; later writes to checked from elsewhere do not change
        // this set.
        private val selected = HashSet<Int>().apply { if (sources.checked >= 0) add(sources.checked) }

        fun count(): Int = sources.size()

        /** Sets row [i]'s state; true when it changed. */
        fun select(i: Int, on: Boolean): Boolean {
            // Turning a row off leaves sources.checked as it was.
            if (on) sources.checked = i
            return if (on) selected.add(i) else selected.remove(i)
        }

        fun isSelected(i: Int) = selected.contains(i)
    }

    class Holder(val binding: ItemSourceBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSourceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = sources.size()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val source = sources.list()[position]
        holder.binding.sourceSwitch.apply {
            setOnKeyListener(KeyNavigationListener(position, this@PlaylistSourceAdapter, 2))
            // The listener is cleared before isChecked is set, so rebinding a recycled switch does
            // not fire a listener left over from its old row.
            setOnCheckedChangeListener(null)
            text = source.uri
            isChecked = selection.isSelected(position)
            setOnClickListener {
                // The position is read at click time, because the position captured at bind can be
                // out of date after items move.
                val pos = holder.bindingAdapterPosition
                RecyclerScrollTask(this@PlaylistSourceAdapter, pos, RecyclerScrollTask.SELECT).run()
                val viewModel = ViewModelProvider(activity)[PlaylistViewModel::class.java]
                activity.lifecycleScope.launch {
                    try {
                        viewModel.addSource(sources.list()[pos])
                    } catch (e: Exception) {
                        YourTVApplication.showMessage(activity, e.message ?: "")
                    }
                }
            }
        }
    }
}
