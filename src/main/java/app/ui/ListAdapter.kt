package app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.model.Channel
import app.model.GroupItem
import com.solvono.yourtv.R
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.databinding.ListItemBinding

/**
 * The menu's channel list: the channels of one group. A click plays the channel through the view
 * model and hides the menu.
 */
class ListAdapter(
    val context: FragmentActivity,
    val recyclerView: RecyclerView,
    val menuFragment: MenuFragment,
) : RecyclerView.Adapter<ItemViewHolder>() {
    private var hasFocus = false
    val focused: Boolean get() = hasFocus
    var group: GroupItem? = null
        private set
    private var channels: List<Channel> = emptyList()

    fun setFocused(focused: Boolean) {
        hasFocus = focused
    }

    fun setGroup(group: GroupItem) {
        this.group = group
        channels = menuFragment.viewModel.channelsOf(group)
        val playing = channels.indexOfFirst { it === menuFragment.viewModel.currentChannel.value }
        if (playing >= 0) group.position = playing
        notifyDataSetChanged()
    }

    /** Scrolls to [position] and focuses its row once it is bound. */
    fun focusPosition(position: Int) {
        recyclerView.post(MenuFocusRetry(menuFragment, position, 0))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = ListItemBinding.inflate(LayoutInflater.from(context), parent, false)
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        return ItemViewHolder(context, binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val channel = channels[position]
        val tv = channel.tv
        val name = tv.title.ifEmpty { tv.name }
        holder.binding.title.text = name
        holder.setActive(channel === menuFragment.viewModel.currentChannel.value)
        YourTVApplication.instance.imageHelper.loadLogoInto(tv.name.ifEmpty { tv.title }, holder.binding.icon, placeholder(name), tv.logo)
        holder.itemView.setOnClickListener {
            menuFragment.viewModel.selectChannel(channel)
            menuFragment.hideMenu()
        }
        holder.itemView.setOnFocusChangeListener { _, focus ->
            if (focus) {
                setFocused(true)
                menuFragment.groupAdapter.setFocused(false)
            }
            holder.setFocusColors(focus)
        }
    }

    override fun getItemCount() = channels.size

    /** The logo shown until the real one loads: the channel name's first letters. */
    private fun placeholder(name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(128, 80, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 32f
            textAlign = Paint.Align.CENTER
        }
        Canvas(bitmap).drawText(name.take(3), 64f, 52f, paint)
        return bitmap
    }
}

class ItemViewHolder(
    private val context: FragmentActivity,
    val binding: ListItemBinding,
) : RecyclerView.ViewHolder(binding.root) {
    private var active = false

    /** The active row is the channel now playing. */
    fun setActive(active: Boolean) {
        this.active = active
        setFocusColors(itemView.hasFocus())
    }

    fun setFocusColors(focused: Boolean) {
        binding.title.setTextColor(context.getColor(if (focused || active) R.color.white else R.color.title_blur))
        binding.root.setBackgroundResource(if (focused) R.color.focus else R.color.transparent)
    }
}
