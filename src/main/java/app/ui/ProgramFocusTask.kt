package app.ui

/** Posted after a wrap-around scroll of the programme list: selects and focuses row [position]. */
class ProgramFocusTask(private val adapter: ProgramAdapter, private val position: Int) : Runnable {
    override fun run() {
        val holder = adapter.recyclerView.findViewHolderForAdapterPosition(position) ?: return
        holder.itemView.isSelected = true
        holder.itemView.requestFocus()
    }
}
