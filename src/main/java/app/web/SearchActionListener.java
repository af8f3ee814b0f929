package app.web;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quasanex.slideshow.BrowserActivity;

/**
 * Returning true consumes the event, which happens only for the search action and both Enter key
 * events; the search is submitted once, on the key-down.
 */
public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final BrowserActivity activity;

    public SearchActionListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int id, KeyEvent key) {
        // IME search action or the Enter key
        boolean search = id == EditorInfo.IME_ACTION_SEARCH || key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER;

        if (search && (key == null || key.getAction() == KeyEvent.ACTION_DOWN)) activity.submitQuery();
        return search;
    }
}
