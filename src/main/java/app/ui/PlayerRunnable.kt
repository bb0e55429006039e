package app.ui

internal class PlayerRunnable(private val mode: Int, private val host: PlayerFragment) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                host.binding!!.webView.width
                host.binding!!.webView.height
                host.binding!!.webView.isFocused
            }
            1 -> host.setupPlayerView(host.binding!!.playerView, "switchSource IPTV post")
            2 -> {
                host.binding!!.webView.width
                host.binding!!.webView.isFocused
            }
            else -> {
                // 8 is View.GONE, so the icon and volume views are hidden and take no space in the
                // layout.
                host.binding!!.icon.visibility = 8
                host.binding!!.volume.visibility = 8
            }
        }
    }
}
