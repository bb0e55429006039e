package app.ui;

import android.os.Handler;
import android.view.View;

import com.solvono.yourtv.MainActivity;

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
        android.os.Handler localHandler = this.handler;
        Runnable localHide = this.hideRunnable;
        // 4 is SYSTEM_UI_FLAG_FULLSCREEN; when it is clear the bars are shown.
        switch (kind) {
            case 0: {
                int flag = MainActivity.initFlag;
                // While the fullscreen flag is still set, no hide is scheduled.
                if ((visibility & 4) == 0) {
                    // Removing first keeps one pending hide, so repeated changes restart the delay
                    // instead of stacking hides.
                    localHandler.removeCallbacks(localHide);
                    localHandler.postDelayed(localHide, 5000L);
                }
                break;
            }
            default: {
                int flag = MainActivity.initFlag;
                if ((visibility & 4) == 0) {
                    localHandler.removeCallbacks(localHide);
                    localHandler.postDelayed(localHide, 3000L);
                }
                break;
            }
        }
    }
}
