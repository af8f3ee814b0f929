/*
 * Reads one extra from the activity's current intent on each call, chosen by kind: 0 returns the
 * url string, which may be null; 1 returns the beat int, defaulting to 0; any other kind returns
 * the post string, with null turned into an empty string.
 */
package app.web;

import com.quasanex.slideshow.BrowserActivity;

import kotlin.jvm.functions.Function0;

public final class IntentExtraSupplier implements Function0 {
    public final int kind;
    public final BrowserActivity activity;

    public IntentExtraSupplier(BrowserActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return activity.getIntent().getStringExtra("url");
            case 1:
                return activity.getIntent().getIntExtra("beat", 0);
            default:
                String stringExtra = activity.getIntent().getStringExtra("post");
                if (stringExtra == null) {
                    stringExtra = "";
                }
                return stringExtra;
        }
    }
}
