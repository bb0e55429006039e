/*
 * Holds one group row's binding and switches its title colour and background between a focused and
 * an unfocused look, resolving colours through the hosting activity.
 */
package app.ui

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.GroupItemBinding

class GroupViewHolder(
    private val context: FragmentActivity,
    val binding: GroupItemBinding,
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Focused look: white title on R.color.focus background; otherwise a
     * dimmed title on a transparent background.
     */
    fun setFocused(focused: Boolean) {
        if (focused) {
            binding.title.setTextColor(context.getColor(R.color.white))
            binding.root.setBackgroundResource(R.color.focus)
            // Returning here keeps the unfocused colours below from overwriting the focused ones.
            return
        }
        binding.title.setTextColor(context.getColor(R.color.title_blur))
        binding.root.setBackgroundResource(R.color.transparent)
    }
}
