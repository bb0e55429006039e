/*
 * Handles a long press on a channel group row by toggling whether that group is hidden, for
 * premium users only. The hidden set belongs to the adapter and is changed in place. It is then
 * saved as JSON under "hidden_groups" in the "YourTVPrefs" preferences, and the adapter is told to
 * redraw. A long press on the favorites or all-channels group clears the whole set instead of
 * toggling one key.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.Toast
import app.model.GroupItem
import com.solvono.yourtv.R

/**
 * 分组长按切换显示/隐藏。
 */
class GroupToggleListener(
    private val channelGroup: GroupItem,
    private val adapter: app.ui.GroupAdapter,
    private val position: Int,
) : View.OnLongClickListener {
    /**
     * Returns true in every branch, so the long press always counts as handled.
     */
    override fun onLongClick(v: View): Boolean {
        val gson = adapter.gson
        val hiddenGroups = adapter.hiddenGroups
        val context = adapter.context

        if (AppSettings.isPremium()) {
            // These two groups are recognized by their localized display name, not by key.
            if (channelGroup.name == context.getString(R.string.my_favorites) ||
                channelGroup.name == context.getString(R.string.all_channels)
            ) {
                // With nothing hidden, this returns early without saving or redrawing.
                if (hiddenGroups.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.all_groups_shown), Toast.LENGTH_SHORT)
                        .show()
                    return true
                }
                hiddenGroups.clear()
                val prefs = context.getSharedPreferences("YourTVPrefs", Context.MODE_PRIVATE)
                val json = gson.toJson(hiddenGroups)
                prefs.edit().putString("hidden_groups", json).apply()

                adapter.notifyDataSetChanged()
                Toast.makeText(context, context.getString(R.string.all_groups_restored), Toast.LENGTH_SHORT)
                    .show()
                return true
            }
            val index = channelGroup.index
            val groupKey = channelGroup.groupKey

            // Membership decides the direction: a hidden key is shown again, and any other key
            // becomes hidden.
            if (hiddenGroups.contains(groupKey)) {
                hiddenGroups.remove(groupKey)
                Toast.makeText(
                    context,
                    context.getString(R.string.group_shown, channelGroup.name),
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                hiddenGroups.add(groupKey)
                Toast.makeText(
                    context,
                    context.getString(R.string.group_hidden, channelGroup.name),
                    Toast.LENGTH_SHORT,
                ).show()
            }

            // The whole set is serialized again each time, replacing the previously stored value.
            val prefs = context.getSharedPreferences("YourTVPrefs", Context.MODE_PRIVATE)
            val json = gson.toJson(hiddenGroups)
            prefs.edit().putString("hidden_groups", json).apply()

            adapter.notifyDataSetChanged()

            // Calls onGroupClick with the captured position and group index 100 ms later, after
            // this handler has returned.
            adapter.recyclerView.postDelayed({
                adapter.onGroupClick(position, index)
            }, 100)
        } else {
            Toast.makeText(context, context.getString(R.string.premium_required), Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
