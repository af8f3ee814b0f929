/*
 * Switches the activity between a landscape full-screen mode and normal mode. It first sets the
 * orientation, then hides or shows the system bars through an insets controller chosen by SDK
 * level.
 */
package app.web;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;

import insets.InsetsController;
import insets.LegacyInsetsController;
import insets.ModernInsetsController;
import view.DecorViewWrapper;

public final class FullscreenRunnable implements Runnable {
    public final EditorBridge bridge;
    public final boolean landscape;

    public FullscreenRunnable (EditorBridge bridge, boolean landscape) {
        this.bridge = bridge;
        this.landscape = landscape;
    }

    @Override
    public final void run() {
        // Unspecified hands orientation back to the system.
        bridge.activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Window window = bridge.activity.getWindow();
        View decorView = bridge.activity.getWindow().getDecorView();
        DecorViewWrapper decorWrapper = new DecorViewWrapper(decorView);
        InsetsController insets;
        // API 30 and later use ModernInsetsController and older releases use
        // LegacyInsetsController; both get the same window and decor wrapper.
        if (Build.VERSION.SDK_INT >= 30) {
            insets = new ModernInsetsController(window, decorWrapper);
        } else {
            insets = new LegacyInsetsController(window, decorWrapper);
        }
        if (landscape) {
            // Hiding also sets transient behaviour; showing leaves the behaviour as it was.
            insets.hide();
            insets.setTransientBehavior();
        } else {
            insets.show();
        }
    }
}
