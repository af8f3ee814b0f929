/*
 * Turns bar control into the decor view's system UI visibility flags, changing only the named
 * bits. hide sets fullscreen and hide-navigation, show clears those together with
 * immersive-sticky, and setTransientBehavior sets immersive-sticky alone.
 */
package insets;

import android.view.View;
import android.view.Window;

import view.DecorViewWrapper;

/**
 * Below API 30: the decor view's system UI flags.
 */
public final class LegacyInsetsController implements InsetsController {
    public final View decorView;

    public LegacyInsetsController(Window window, DecorViewWrapper decor) {
        this.decorView = decor.view;
    }

    @Override
    public final void hide() {
        setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }

    @Override
    public final void show() {
        setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
    }

    @Override
    public final void setTransientBehavior() {
        setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    /**
     * Reads the current flags first so that other bits survive: OR turns the named bits on, and
     * AND with their complement turns them off.
     */
    private void setFlags(int flags, boolean on) {
        int current = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? current | flags : current & ~flags);
    }
}
