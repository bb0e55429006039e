package app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.PlaybackSource
import app.model.Channel
import app.network.HttpClientHolder
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.FragmentSourceSelectBinding
import com.solvono.yourtv.databinding.ItemSourceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The sources of the current channel (fragment_source_select, one item_source switch per source)
 * with each source's probed resolution and startup time. Choosing one plays it; the list hides
 * itself 5 s after focus has left it.
 */
class ListFragment : Fragment() {
    private var binding: FragmentSourceSelectBinding? = null
    lateinit var recyclerView: RecyclerView
    lateinit var sourceAdapter: SourceAdapter
    private lateinit var viewModel: PlaylistViewModel
    private val handler = Handler(Looper.getMainLooper())
    private var focusListener: FocusChangeListener? = null
    private val hideTask = Runnable { (activity as? MainActivity)?.hideFragment(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentSourceSelectBinding.inflate(inflater, container, false)
        binding = b
        recyclerView = b.sourceList
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]
        sourceAdapter = SourceAdapter(viewModel)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = sourceAdapter
        focusListener = FocusChangeListener(this, recyclerView).also { view.viewTreeObserver.addOnGlobalFocusChangeListener(it) }
        viewModel.currentChannel.observe(viewLifecycleOwner) { if (!isHidden) showSources(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) handler.removeCallbacks(hideTask) else viewModel.currentChannel.value?.let { showSources(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        focusListener?.let { view?.viewTreeObserver?.removeOnGlobalFocusChangeListener(it) }
        binding = null
    }

    fun onFocusEntered() = handler.removeCallbacks(hideTask)

    fun onFocusLeft() {
        handler.removeCallbacks(hideTask)
        handler.postDelayed(hideTask, 5000L)
    }

    /** Lists [ch]'s sources, then probes each one. */
    private fun showSources(ch: Channel) {
        val b = binding ?: return
        val uris = ch.tv.uris
        b.channelName.text = ch.tv.name
        b.currentSource.text = getString(R.string.source_current, ch.sourceIndex + 1, uris.size)
        b.sourceCount.text = getString(R.string.source_count, uris.size)
        sourceAdapter.items = uris.indices.map { ResolutionItem(it + 1, ch.tv.name, "", 0, false, it == ch.sourceIndex) }
        sourceAdapter.notifyDataSetChanged()
        recyclerView.post(FocusItemTask(this, ch.sourceIndex, 1))
        uris.forEachIndexed { i, source ->
            viewLifecycleOwner.lifecycleScope.launch { SourceLoadTask(this@ListFragment, source, i, ch).run() }
        }
    }

    /** The video size of the playing source, else the largest RESOLUTION in an HLS master list. */
    suspend fun probeResolution(url: String, index: Int, channel: Channel): String {
        val player = (activity as? MainActivity)?.playerFragment?.currentPlayer()
        if (index == channel.sourceIndex && player != null && player.videoSize.width > 0) {
            return "${player.videoSize.width}x${player.videoSize.height}"
        }
        val text = withContext(Dispatchers.IO) {
            HttpClientHolder.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body?.source()?.let { it.request(65536); it.buffer.snapshot().utf8() } ?: ""
            }
        }
        return Regex("RESOLUTION=(\\d+)x(\\d+)").findAll(text)
            .maxByOrNull { it.groupValues[1].toInt() * it.groupValues[2].toInt() }
            ?.let { "${it.groupValues[1]}x${it.groupValues[2]}" } ?: getString(R.string.unknown)
    }

    /** Milliseconds until the source answers with its headers. */
    fun measureStartupTime(item: PlaybackSource): Int {
        val start = System.currentTimeMillis()
        HttpClientHolder.client().newCall(Request.Builder().url(item.url).head().build()).execute().close()
        return (System.currentTimeMillis() - start).toInt()
    }

    fun updateResolution(index: Int, resolution: String, startupMs: Int, stable: Boolean) {
        if (binding == null) return
        ResolutionUpdateLambda(this, index, resolution, startupMs, stable).update()
    }

    /** Plays source [index] of the current channel. */
    private fun select(index: Int) {
        val ch = viewModel.currentChannel.value ?: return
        ch.selectSource(index)
        (activity as? MainActivity)?.playerFragment?.playbackController?.switchChannel(ch, true)
        showSources(ch)
    }

    inner class SourceAdapter(val playlistViewModel: PlaylistViewModel) : RecyclerView.Adapter<SourceAdapter.Holder>() {
        var items: List<ResolutionItem> = emptyList()

        inner class Holder(val binding: ItemSourceBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemSourceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val time = if (item.startupMs > 0) "${item.startupMs} ms" else ""
            val stable = if (item.stable) " " + getString(R.string.source_stable) else ""
            holder.binding.sourceSwitch.apply {
                setOnCheckedChangeListener(null)
                text = getString(R.string.source_item, item.sourceNumber, item.resolution, time) + stable
                isChecked = item.isPlaying
                setOnClickListener { select(holder.bindingAdapterPosition) }
            }
        }
    }
}
