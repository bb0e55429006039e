/*
 * Plays the view model's current channel, switching between an ExoPlayer surface and a child
 * WebFragment in the web_view container according to the type of the channel's current source.
 * onViewCreated builds the player with CodecPreferenceSelector, wires PlaybackController, the
 * overlay, PiP and the listeners, and then observes currentChannel so that each new channel
 * reaches play. play and refreshUi keep only one of playerView and webView visible. onDestroyView
 * cancels posted work on all three handlers and releases the player before clearing the binding.
 */
package app.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.data.SourceType
import app.model.Channel
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import com.solvono.yourtv.YourTVApplication
import com.solvono.yourtv.databinding.PlayerBinding
import kotlinx.coroutines.launch

/**
 * Plays the view model's current channel: IPTV sources in an ExoPlayer whose decoders
 * CodecPreferenceSelector picks, web sources in a WebFragment inside R.id.web_view.
 */
class PlayerFragment : Fragment() {
    @JvmField var binding: PlayerBinding? = null
    /**
     * Built in onViewCreated and released in onDestroyView; currentPlayer relies on binding being
     * null to avoid handing out the released instance.
     */
    lateinit var player: ExoPlayer
    /**
     * The channel last passed to play, kept even when play returns early; the observer compares
     * against it by identity.
     */
    @JvmField var channel: Channel? = null
    @JvmField var seekBarActive = false
    @JvmField var quickPanelVisible = false
    @JvmField var screenOffWakeLock: PowerManager.WakeLock? = null
    lateinit var playbackController: PlaybackController
    lateinit var playerOverlay: PlayerOverlayController
    lateinit var pipController: PipController
    val handler = Handler(Looper.getMainLooper())
    private lateinit var viewModel: PlaylistViewModel
    /** The view shown in the PiP window, until refreshUi. */
    private var pipView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = PlayerBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding!!
        val context = requireContext()
        // A new player is built for each view, because onDestroyView releases the previous one.
        player = ExoPlayer.Builder(context, DefaultRenderersFactory(context).setMediaCodecSelector(CodecPreferenceSelector())).build()
        viewModel = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]
        // Passed as lambdas so the controller reads the activity and view model when it needs
        // them; the activity lambda yields null once the fragment is detached.
        playbackController = PlaybackController(this, { activity as? MainActivity }, { viewModel })
        // Once a channel plays steadily it is saved to "stable_sources".
        playbackController.onPlayingSince = { since ->
            val ch = channel
            if (since > 0 && ch != null) lifecycleScope.launch { IoTaskCoroutine(ch, 4).invoke() }
        }
        player.addListener(PlayerListener(playbackController))
        player.addAnalyticsListener(PlaybackAnalyticsListener(this))
        playerOverlay = PlayerOverlayController(
            b, ValueProvider(this, 0), StateProvider(this, 0), StateProvider(this, 1), ValueProvider(this, 1),
            ValueProvider(this, 2), ValueProvider(this, 3), ValueProvider(this, 4), ValueProvider(this, 5), this
        )
        // Requires the host to be MainActivity, because the cast throws otherwise.
        pipController = PipController(requireActivity() as MainActivity, this, b)
        setupPlayerView(b.playerView, "onViewCreated")
        b.btnSource.setOnClickListener {
            val host = activity as? MainActivity ?: return@setOnClickListener
            host.showFragment(host.sourcesFragment)
            // Posted after showFragment, so task kind 2 runs on a later turn of the activity's
            // handler.
            host.handler.post(MainActivityTask(host, 2))
        }
        // Identity check: the same Channel object posted again, for example one already started
        // through play directly, does not restart playback.
        viewModel.currentChannel.observe(viewLifecycleOwner) { ch ->
            if (ch != null && ch !== channel) play(ch)
        }
    }

    override fun onResume() {
        super.onResume()
        pipController.onResume()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (!isInPictureInPictureMode) refreshUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Posted runnables are removed before release, so none of them runs against the released
        // player or a null binding.
        handler.removeCallbacksAndMessages(null)
        playbackController.handler.removeCallbacksAndMessages(null)
        playerOverlay.handler.removeCallbacksAndMessages(null)
        player.release()
        binding = null
    }

    /** The player, or null before the view exists. */
    fun currentPlayer(): Player? = if (this::player.isInitialized && binding != null) player else null

    fun currentUrl(): String? = channel?.videoUrl

    /** Plays the current source of [ch]: web sources in the WebFragment, others in the player. */
    fun play(ch: Channel) {
        // Recorded before the binding check, so currentUrl reports a channel chosen while no view
        // exists.
        channel = ch
        val b = binding ?: return
        // With no URL for the current source nothing changes on screen.
        val url = ch.videoUrl ?: return
        // The logo is looked up by tv.name, or by title when name is empty, with a fresh 1x1
        // bitmap passed along, then shown under the controller's auto-hide.
        b.icon.let { icon ->
            YourTVApplication.instance.imageHelper.loadLogoInto(ch.tv.name.ifEmpty { ch.tv.title }, icon,
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), ch.tv.logo)
            playbackController.show(icon)
        }
        // Looked up once for both branches: web sources reuse it, while other sources remove it.
        val web = childFragmentManager.findFragmentById(R.id.web_view) as? WebFragment
        if (ch.source()?.playerType == SourceType.WEBVIEW) {
            // Stops the ExoPlayer stream so that only the page plays.
            player.stop()
            b.playerView.visibility = View.GONE
            b.webView.visibility = View.VISIBLE
            if (web == null) {
                // commitNow creates the fragment at once, so the next play finds it with
                // findFragmentById; allowing state loss lets the transaction run after state is
                // saved.
                childFragmentManager.beginTransaction().replace(R.id.web_view, WebFragment.newInstance(url))
                    .commitNowAllowingStateLoss()
            } else {
                web.load(url)
            }
            handler.post(WebFragmentTask(pipController, 0))
        } else {
            if (web != null) childFragmentManager.beginTransaction().remove(web).commitNowAllowingStateLoss()
            // If no media source can be built, play returns with the web fragment already removed
            // and the previous player stream untouched.
            val source = ch.createMediaSource(requireContext()) ?: return
            // The old source is stopped and cleared before the new one is set; prepare with
            // playWhenReady then starts it once it has buffered.
            player.stop()
            player.clearMediaItems()
            player.setMediaSource(source)
            player.prepare()
            player.playWhenReady = true
            // Posted to the player view's queue, so PlayerRunnable kind 1 runs after the current
            // layout pass.
            b.playerView.post(PlayerRunnable(1, this))
        }
    }

    /** Shows [view] as the player's surface, with the web container hidden. */
    fun setupPlayerView(view: PlayerView, reason: String) {
        // reason is only logged.
        Log.d(TAG, reason)
        view.player = player
        view.visibility = View.VISIBLE
        binding?.webView?.visibility = View.GONE
    }

    fun registerPipView(view: View, reason: String) {
        Log.d(TAG, reason)
        // refreshUi later resets this view to match-parent size and forgets it.
        pipView = view
    }

    fun setPinned(pinned: Boolean) {
        playerOverlay.pinned = pinned
    }

    /** Back from PiP: the normal layout for the channel's source type. */
    fun refreshUi() {
        val b = binding ?: return
        // Read from the channel's current source, so the view that comes back matches the source
        // type at that moment.
        val web = channel?.source()?.playerType == SourceType.WEBVIEW
        // The PiP view gets full match-parent size again before it is forgotten.
        pipView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pipView = null
        // Keeps PlayerView's built-in controls off.
        b.playerView.useController = false
        // Full screen mode stretches the video over the screen.
        b.playerView.resizeMode = if (AppSettings.fullScreenMode()) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIT
        b.webView.visibility = if (web) View.VISIBLE else View.GONE
        b.playerView.visibility = if (web) View.GONE else View.VISIBLE
    }

    fun hideControls() = playerOverlay.hideOverlay()

    companion object {
        private const val TAG = "PlayerFragment"
    }
}
