/*
 * Runs player-screen work queued as a Runnable, with the mode picking the action. Mode 1 sets up
 * the player view on the host, and the default mode hides the icon and volume views. Each branch
 * reads the host's binding with !!, so the runnable must execute while that binding is set.
 */
package app.ui

import android.view.View

internal class PlayerRunnable(private val mode: Int, private val host: PlayerFragment) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                host.binding!!.webView.width
                host.binding!!.webView.height
                host.binding!!.webView.isFocused
            }
            // The string passed alongside the player view is handed to the host's setup method
            // unchanged.
            1 -> host.setupPlayerView(host.binding!!.playerView, "switchSource IPTV post")
            2 -> {
                host.binding!!.webView.width
                host.binding!!.webView.isFocused
            }
            else -> {
                // The icon and volume views are hidden and take no space in the layout.
                host.binding!!.icon.visibility = View.GONE
                host.binding!!.volume.visibility = View.GONE
            }
        }
    }
}
