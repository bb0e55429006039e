package app.model

/** One channel group of the menu; groupKey keys the hidden-groups set. */
class GroupItem(val name: String, val index: Int, val groupKey: String = name) {
    /** Row of the current channel in this group's channel list. */
    var position: Int = 0

    var items: List<String> = emptyList()
        private set

    fun setItems(items: List<String>) {
        this.items = items
    }
}
