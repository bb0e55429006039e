package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvono.yourtv.databinding.MenuBinding
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch

/**
 * The channel menu: the source switcher bar, the group list and the channel list of the current
 * group. Sources are the "url_<id>" entries of the "SourceCache" prefs, in stored order.
 */
class MenuFragment : Fragment() {
    var binding: MenuBinding? = null
    lateinit var viewModel: PlaylistViewModel
    lateinit var groupAdapter: GroupAdapter
    lateinit var listAdapter: ListAdapter

    /** Source id -> name shown on the switcher. */
    val sources = LinkedHashMap<String, String>()
    /** The source shown on the switcher. */
    var sourceIndex = 0
    /** The source whose playlist is loaded. */
    var selectedSourceIndex = 0
    var groupWidth = 0
    var listWidth = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(requireActivity()).get(PlaylistViewModel::class.java)
        val b = MenuBinding.inflate(inflater, container, false)
        binding = b
        groupWidth = b.group.layoutParams.width
        listWidth = b.list.layoutParams.width
        groupAdapter = GroupAdapter(requireActivity(), b.group, this)
        listAdapter = ListAdapter(requireActivity(), b.list, this)
        b.group.layoutManager = LinearLayoutManager(context)
        b.list.layoutManager = LinearLayoutManager(context)
        b.group.adapter = groupAdapter
        b.list.adapter = listAdapter
        b.group.setOnKeyListener(SourceMenuKeyListener(this, 4))
        b.sourceSwitcherPrev.setOnClickListener(SourceMenuClickListener(this, 0))
        b.sourceSwitcherAdd.setOnClickListener(SourceMenuClickListener(this, 1))
        b.sourceSwitcherDelete.setOnClickListener(SourceMenuClickListener(this, 2))
        b.sourceSwitcherRefresh.setOnClickListener { refreshSource() }
        b.sourceSwitcherRefresh.setOnKeyListener(SourceMenuKeyListener(this, 0))
        b.sourceSwitcherDelete.setOnKeyListener(SourceMenuKeyListener(this, 1))
        b.sourceSwitcherPrev.setOnKeyListener(SourceMenuKeyListener(this, 2))
        b.sourceSwitcherAdd.setOnKeyListener(SourceMenuKeyListener(this, 3))
        b.sourceSwitcherText.setOnKeyListener(SourceMenuKeyListener(this, 5))
        // A button's tip shows when it still has focus a second later.
        mapOf(b.sourceSwitcherAdd to 6, b.sourceSwitcherPrev to 7, b.sourceSwitcherRefresh to 8, b.sourceSwitcherDelete to 9)
            .forEach { (button, mode) ->
                button.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.postDelayed(MenuUpdater(this, mode), 1000) }
            }
        refreshMenu()
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
            resetFocus()
        }
    }

    private fun prefs() = requireContext().getSharedPreferences("SourceCache", Context.MODE_PRIVATE)

    /** Re-reads the stored sources and shows the active one. */
    fun reloadSources() {
        val p = prefs()
        sources.clear()
        p.all.keys.filter { it.startsWith("url_") }.forEach { key ->
            val id = key.removePrefix("url_")
            sources[id] = p.getString(key, null) ?: id
        }
        val active = sources.keys.indexOf(p.getString("active_source", "") ?: "")
        sourceIndex = if (active >= 0) active else 0
        selectedSourceIndex = sourceIndex
        updateSourceList()
    }

    /** Shows the source at [sourceIndex] and switches to it. */
    fun showSource() {
        updateSourceList()
        if (sourceIndex == selectedSourceIndex) return
        val id = sources.keys.elementAtOrNull(sourceIndex) ?: return
        selectedSourceIndex = sourceIndex
        prefs().edit().putString("active_source", id).apply()
        loadCachedSource()
    }

    /** Loads the cached playlist of the source at [sourceIndex]. */
    fun loadCachedSource() {
        val id = sources.keys.elementAtOrNull(sourceIndex) ?: return
        val file = File(requireContext().filesDir, "cache_$id")
        if (!file.exists()) return
        viewModel.loadSource(file.readText(), null, "cache://$id", id)
    }

    fun updateSourceList() {
        val b = binding ?: return
        b.sourceSwitcherText.text = sources.values.elementAtOrNull(sourceIndex) ?: ""
        b.root.post(MenuUpdater(this, 5))
    }

    /** Downloads the shown source again, then reloads the menu. */
    private fun refreshSource() {
        val id = sources.keys.elementAtOrNull(sourceIndex) ?: return
        val p = prefs()
        val system = p.getBoolean("is_system_source_$id", false)
        viewLifecycleOwner.lifecycleScope.launch {
            refreshCoroutine(this@MenuFragment, id, sources[id] ?: id, p.getString("source_type_$id", "user") ?: "user",
                system, null, if (system) p.getInt("system_index_$id", 0) else null, true)
        }
    }

    fun reload() = reloadSources()

    fun updateViews() {
        groupAdapter.update()
        view?.post(MenuUpdater(this, 2))
    }

    fun refresh() {
        view?.post(MenuUpdater(this, 2))
    }

    /** Re-reads the stored sources (a load may have added one) and redraws the menu. */
    fun refreshMenu() {
        binding ?: return
        reloadSources()
        MenuUpdater(this, 1).run()
        updateViews()
    }

    fun updateItemCount(count: Int) {
        groupAdapter.update()
        if (count > 0) view?.post(MenuUpdater(this, 3))
    }

    /** Focus back on the group list, at the current group. */
    fun resetFocus() {
        val b = binding ?: return
        listAdapter.setFocused(false)
        groupAdapter.setFocused(true)
        b.group.requestFocus()
        groupAdapter.update(viewModel.groups.groupPosition())
    }

    /** Shows the channels of the group at row [position] of the group list. */
    fun selectGroup(position: Int) {
        val group = groupAdapter.item(position) ?: return
        viewModel.groups.setCurrent(group.index)
        listAdapter.setGroup(group)
    }

    fun hideMenu() {
        parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
    }

    fun showError(e: Exception) {
        SuspendTasks(this, e, null, 4).invoke(lifecycleScope, Continuation(EmptyCoroutineContext) {})
    }
}
