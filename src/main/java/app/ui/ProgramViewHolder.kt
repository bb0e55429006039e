/*
 * Holds one program row and colors its title and description together. Focus takes precedence over
 * live, and anything else uses the blurred description color.
 */
package app.ui

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvono.yourtv.R
import com.solvono.yourtv.databinding.ProgramItemBinding

class ProgramViewHolder(
    context: FragmentActivity,
    val binding: ProgramItemBinding
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * The activity is kept as a Context so that setFocusColors can call getColor.
     */
    val context: Context = context

    fun setFocusColors(isFocused: Boolean, isLive: Boolean) {
        val color = when {
            isFocused -> context.getColor(R.color.focus)
            isLive -> context.getColor(R.color.white)
            else -> context.getColor(R.color.description_blur)
        }

        binding.title.setTextColor(color)
        binding.description.setTextColor(color)
    }
}
