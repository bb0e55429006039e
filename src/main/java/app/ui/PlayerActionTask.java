package app.ui;

import android.view.View;

import com.solvono.yourtv.databinding.PlayerBinding;

/**
 * Posted actions of {@link PlayerOverlayController}, chosen by {@code kind}.
 */
public final class PlayerActionTask implements Runnable {
    /** Hides the overlay unless seeking or pinned, then clears the pinned flag. */
    static final int HIDE_CONTROLS = 0;
    /** Gives the seek bar focus if it does not have it yet. */
    static final int REQUEST_SEEK_FOCUS = 1;
    /** Hides the progress row and hands focus back to the player view. */
    static final int HIDE_QUICK_PANEL = 2;
    /** Hides the progress container. */
    static final int CANCEL_TOP = 3;
    /** Hides the audio/subtitle row. */
    static final int DISMISS_AUDIO_SUBTITLE_PICKER = 4;

    /**
     * Selects the action by the constants above; any other value runs the overlay action in the
     * default branch.
     */
    public final int kind;
    public final PlayerOverlayController player;

    public PlayerActionTask(PlayerOverlayController player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        switch (kind) {
            case HIDE_CONTROLS:
                if (!player.seeking && !player.pinned) {
                    player.hideOverlay();
                }
                // The pin lasts for one hide attempt only: it is cleared whether or not the
                // overlay was hidden, so the next HIDE_CONTROLS hides it.
                player.pinned = false;
                break;
            case REQUEST_SEEK_FOCUS:
                if (!player.binding.seekBar.isFocused()) {
                    player.binding.seekBar.requestFocus();
                }
                break;
            case HIDE_QUICK_PANEL: {
                player.binding.progressRow.setVisibility(View.GONE);
                PlayerBinding binding = player.binding;
                // Reset the faded-out alpha for the next time the row is shown.
                binding.progressRow.setAlpha(1f);
                player.playerFragment.quickPanelVisible = false;
                View playerView = binding.playerView;
                // Made focusable first, because requestFocus does nothing on a view that cannot
                // take focus.
                playerView.setFocusable(true);
                playerView.setFocusableInTouchMode(true);
                playerView.requestFocus();
                break;
            }
            case CANCEL_TOP:
                player.binding.progressContainer.setVisibility(View.GONE);
                // Reset the faded-out alpha for the next time the container is shown.
                player.binding.progressContainer.setAlpha(1f);
                break;
            case DISMISS_AUDIO_SUBTITLE_PICKER:
                player.binding.audioSubtitleRow.setVisibility(View.GONE);
                break;
            default: {
                // Runs the overlay action, then focuses the seek bar if it is now shown.
                OverlayAction action = player.overlayAction;
                PlayerBinding binding = player.binding;
                action.invoke();
                // isShown also needs every ancestor to be visible, not only the seek bar itself.
                if (binding.seekBar.isShown() && !binding.seekBar.isFocused()) {
                    binding.seekBar.requestFocus();
                }
                break;
            }
        }
    }
}
