package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.GsonProvider
import app.model.GroupItem
import com.google.gson.Gson
import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.GroupItemBinding

/**
 * The menu's group list. Groups whose groupKey is in [hiddenGroups] are left out, except the two
 * groups whose long press shows every group again.
 */
class GroupAdapter(
    val context: FragmentActivity,
    @JvmField val recyclerView: RecyclerView,
    var menuFragment: MenuFragment?,
) : RecyclerView.Adapter<GroupViewHolder>() {
    val gson: Gson = GsonProvider.gson
    val hiddenGroups: MutableSet<String> = context.getSharedPreferences("YourTVPrefs", Context.MODE_PRIVATE)
        .getString("hidden_groups", null)
        ?.let { gson.fromJson<Set<String>>(it, StringSetType().type)?.toMutableSet() } ?: mutableSetOf()
    private var groups: List<GroupItem> = emptyList()
    private var selected = 0
    private var focused = false

    private fun visibleGroups(): List<GroupItem> {
        val all = menuFragment?.viewModel?.groups?.list() ?: emptyList()
        val keep = setOf(context.getString(R.string.my_favorites), context.getString(R.string.all_channels))
        return all.filter { it.name in keep || it.groupKey !in hiddenGroups }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val binding = GroupItemBinding.inflate(LayoutInflater.from(context), parent, false)
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        return GroupViewHolder(context, binding)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groups[position]
        holder.binding.title.text = group.name
        holder.setFocused(position == selected)
        holder.itemView.setOnClickListener(GroupClickListener(this, position))
        holder.itemView.setOnLongClickListener(GroupToggleListener(group, this, position))
        holder.itemView.setOnKeyListener(KeyNavigationListener(position, this, 0))
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.setFocused(hasFocus || position == selected)
        }
    }

    override fun getItemCount() = groups.size

    // notifyDataSetChanged also re-reads the groups, so hiding or showing one takes effect at once.
    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { groups = visibleGroups() }
        })
    }

    fun item(position: Int): GroupItem? = groups.getOrNull(position)

    fun setFocused(focused: Boolean) {
        this.focused = focused
    }

    /** Re-reads the groups from the view model. */
    fun update() {
        groups = visibleGroups()
        val current = menuFragment?.viewModel?.groups?.groupPosition()
        selected = groups.indexOfFirst { it.index == current }.coerceAtLeast(0)
        notifyDataSetChanged()
    }

    /** Marks the group at list [index] as selected and focuses its row. */
    fun update(index: Int) {
        val row = groups.indexOfFirst { it.index == index }.coerceAtLeast(0)
        select(row)
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPosition(row)
        recyclerView.post { recyclerView.findViewHolderForAdapterPosition(row)?.itemView?.requestFocus() }
    }

    fun select(position: Int) {
        val old = selected
        selected = position
        notifyItemChanged(old)
        notifyItemChanged(position)
    }

    fun select(holder: GroupViewHolder, position: Int) {
        select(position)
        holder.setFocused(true)
        holder.itemView.requestFocus()
    }

    /** Clicks the group at list [index] again, or the row now at [position] when it was hidden. */
    fun onGroupClick(position: Int, index: Int) {
        val row = groups.indexOfFirst { it.index == index }.takeIf { it >= 0 } ?: minOf(position, itemCount - 1)
        if (row >= 0) GroupClickListener(this, row).onClick(recyclerView)
    }
}
