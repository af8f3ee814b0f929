/*
 * Exposes editor(boolean) to page JavaScript; those calls arrive on a background thread, so the
 * change is posted to the activity's UI thread.
 */
package app.web;

import android.webkit.JavascriptInterface;

import com.quasanex.slideshow.MainActivity;

public final class EditorBridge {
    public final MainActivity activity;

    public EditorBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void editor(boolean fullscreen) {
        activity.runOnUiThread(new FullscreenRunnable(this, fullscreen));
    }
}
