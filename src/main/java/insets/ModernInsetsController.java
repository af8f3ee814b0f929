/*
 * Passes each call straight to the window's WindowInsetsController, which is fetched once at
 * construction, and handles status and navigation bars together through systemBars().
 */
package insets;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import view.DecorViewWrapper;

/**
 * API 30 and up: the window's WindowInsetsController.
 */
public final class ModernInsetsController implements InsetsController {
    public final WindowInsetsController controller;

    public ModernInsetsController(Window window, DecorViewWrapper decor) {
        this.controller = window.getInsetsController();
    }

    @Override
    public final void hide() {
        controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public final void show() {
        controller.show(WindowInsets.Type.systemBars());
    }

    @Override
    public final void setTransientBehavior() {
        // Only the behaviour changes here; whether the bars are shown or hidden is left as it is.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
