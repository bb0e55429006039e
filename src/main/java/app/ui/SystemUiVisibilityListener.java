package app.ui;

import android.os.Handler;
import android.view.View;

/**
 * Re-schedules the hide runnable whenever the system bars become visible:
 * after 5 s for kind 0, after 3 s otherwise.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final int kind;
    public final Handler handler;
    public final Runnable hideRunnable;

    public SystemUiVisibilityListener(Handler handler, Runnable hideRunnable, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.hideRunnable = hideRunnable;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // When SYSTEM_UI_FLAG_FULLSCREEN is clear the bars are shown.
        switch (kind) {
            case 0: {
                // While the fullscreen flag is still set, no hide is scheduled.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Removing first keeps one pending hide, so repeated changes restart the delay
                    // instead of stacking hides.
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 5000L);
                }
                break;
            }
            default: {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 3000L);
                }
                break;
            }
        }
    }
}
