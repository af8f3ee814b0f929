package view;

import android.view.View;

/**
 * The window's decor view, which the insets controllers act on.
 */
public final class DecorViewWrapper {
    public final View view;

    public DecorViewWrapper(View view) {
        this.view = view;
    }
}
