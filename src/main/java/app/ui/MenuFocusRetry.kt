/*
 * Each retry posts a new MenuFocusRetry to the list instead of looping inline, so the list can lay
 * out between tries.
 */
package app.ui

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 目标：将菜单列表滚动到指定位置并让该项获得焦点；若列表项尚未完成布局，则进行异步重试。
 * 关键参数：fragment 为当前 MenuFragment，position 为要聚焦的列表位置，attempt 为重试计数（最大 3 次）。
 * 对外承诺：最大重试 3 次，每次延迟按 200ms 递增；重试用尽后改为让整个列表请求获取焦点。
 */
class MenuFocusRetry(private val fragment: MenuFragment, private val position: Int, private val attempt: Int) : Runnable {
    override fun run() {
        // A retry still queued after the fragment is detached or hidden returns without doing
        // anything.
        if (!fragment.isAdded || !fragment.isVisible) return

        val binding = fragment.binding ?: return
        
        (binding.list.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
        
        val holder = binding.list.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = true
            holder.itemView.requestFocus()
        } else if (attempt < 3) {
            // Worked delays: attempt 0 waits 200ms, 1 waits 400ms and 2 waits 600ms. That is
            // 1200ms in total before the whole-list fallback runs.
            binding.list.postDelayed(MenuFocusRetry(fragment, position, attempt + 1), 200L * (attempt + 1))
        } else {
            binding.list.isFocusable = true
            binding.list.isFocusableInTouchMode = true
            binding.list.requestFocus()
        }
    }
}
