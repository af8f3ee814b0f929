/*
 * Stores where each touch on the view starts in the activity's touchX and touchY, in view
 * coordinates; returning false leaves the event to the view's normal handling.
 */
package app.web;

import android.view.MotionEvent;
import android.view.View;

import com.quasanex.slideshow.BrowserActivity;

public final class TouchPositionListener implements View.OnTouchListener {
    public final BrowserActivity activity;

    public TouchPositionListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Moves and lifts leave the stored point unchanged.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            activity.touchX = motionEvent.getX();
            activity.touchY = motionEvent.getY();
        }
        return false;
    }
}
