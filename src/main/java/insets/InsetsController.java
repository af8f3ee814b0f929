package insets;

/**
 * Hides and shows a window's system bars.
 */
public interface InsetsController {
    void hide();

    void show();

    /** Bars swiped into view show for a moment, then hide again. */
    void setTransientBehavior();
}
