/*
 * Bundles MainActivity's posted UI steps into one Runnable, with kind fixed at construction. The
 * steps are: a call to MainActivity.runDeferred, revealing the sources view, focusing a source
 * switch, resolving counted taps, hiding the channel menu, and hiding settings. Each branch reads
 * the host's fragments and fields at run time, so it acts on the state as it is when the task
 * runs, not when it was posted.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SourceType;
import com.solvono.yourtv.MainActivity;
import com.solvono.yourtv.R;
import com.solvono.yourtv.data.TV;
import com.solvono.yourtv.databinding.PlayerBinding;
import app.model.Channel;

/**
 * Posted tasks of {@link MainActivity}, selected by {@code kind}.
 */
public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity host;

    public MainActivityTask(MainActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.runDeferred(host);
                break;
            case 1: {
                // Null before the sources fragment has created its view; then nothing is shown.
                View view = host.sourcesFragment.getView();
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                // Focuses the source switch of the current channel's row.
                RecyclerView view = host.sourcesFragment.getRecyclerView();
                Channel channel = host.getViewModel().currentChannel.getValue();
                // The row index is the current channel's source index, or 0 when no channel is
                // set. A row that is not laid out, or that lacks the switch, leaves focus
                // unchanged.
                RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(channel != null ? channel.getSourceIndex() : 0);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        SwitchCompat sourceSwitch = itemView.findViewById(R.id.source_switch);
                        if (sourceSwitch != null) {
                            sourceSwitch.requestFocus();
                        }
                    }
                }
                break;
            }
            case 3: {
                // Acts on the number of taps counted so far, then resets the count.
                int count = host.tapCount;
                Fragment sources = host.sourcesFragment;
                Fragment options = host.settingFragment;
                Fragment channels = host.menuFragment;
                // Taps are resolved once per run. At or above maxTapCount the limit handler runs,
                // and counts of exactly 2 and 1 act as below. A count of 0, or from 3 up to
                // maxTapCount - 1, only resets. If maxTapCount is 2 or less, a count of 2 takes
                // the limit branch first.
                if (count >= host.maxTapCount) {
                    host.onTapLimit();
                    host.tapCount = 0;
                } else if (count == 2) {
                    // A double tap toggles the controls only when the player is the only visible
                    // fragment, AppSettings.isDoubleTapControlsEnabled() is true and the host is not
                    // busy.
                    if (UiState.isReady(host.playerFragment) && host.playerFragment.isAdded() && host.playerFragment.isVisible()
                            && (channels.isHidden() || !channels.isAdded())
                            && (options.isHidden() || !options.isAdded()) && (sources.isHidden() || !sources.isAdded())
                            && AppSettings.isDoubleTapControlsEnabled() && !UiState.isBusy(host)) {
                        // Reads the player fragment's own channel, not the view model's current
                        // one.
                        Channel channel = host.playerFragment.channel;
                        View view = null;
                        TV tv;
                        SourceType sourceType;
                        if (channel != null && (tv = channel.getTv()) != null) {
                            sourceType = tv.getSourceType();
                        } else {
                            sourceType = null;
                        }
                        // Only IPTV channels toggle the overlay; a null channel or TV gives a null
                        // source type, so the tap is ignored.
                        if (sourceType == SourceType.IPTV) {
                            // If the overlay is shown, hide the controls and return focus to the
                            // player view; if it is hidden, show it.
                            if (host.playerFragment.getPlayerOverlay().overlayShown) {
                                host.playerFragment.hideControls();
                                PlayerBinding binding = host.playerFragment.binding;
                                if (binding != null) {
                                    view = binding.playerView;
                                }
                                if (view != null) {
                                    view.requestFocus();
                                }
                            } else {
                                host.playerFragment.getPlayerOverlay().showOverlay();
                            }
                        }
                    }
                } else if (count == 1) {
                    // A single tap closes the overlay first, then shows the channel menu and
                    // notifies the host.
                    if (host.playerFragment.getPlayerOverlay().overlayShown) {
                        host.playerFragment.hideControls();
                    }
                    host.showFragment(channels);
                    host.onFragmentShown();
                }
                // Reset on every path so the next tap sequence starts from zero.
                host.tapCount = 0;
                break;
            }
            case 4: {
                boolean finishing = host.isFinishing();
                Fragment channels = host.menuFragment;
                // No transaction while finishing, while the state is saved, or when
                // channels is already hidden.
                if (!finishing && !host.getSupportFragmentManager().isStateSaved() && !channels.isHidden()) {
                    FragmentManager fragmentManager = host.getSupportFragmentManager();
                    fragmentManager.beginTransaction().hide(channels).commitAllowingStateLoss();
                }
                break;
            }
            default:
                // Settings are hidden before onFragmentHidden is called.
                host.hideFragment(host.settingFragment);
                host.onFragmentHidden();
                break;
        }
    }
}
