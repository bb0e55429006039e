package app.ui;

import android.view.MotionEvent;
import android.view.View;

/** Turns a touch release into a click on the touched view. */
public final class ClickOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == null) return false;
        if (event == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
            // Consuming the release keeps the view's own touch handling from clicking a second
            // time.
            return true;
        }

        return false;
    }
}
