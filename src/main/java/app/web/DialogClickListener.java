/*
 * Handles a dialog button press by kind: kinds 0 and 1 confirm the JsResult held in obj, kind 2
 * cancels it, and any other kind finishes the MainActivity held in obj. Callers must pass the type
 * that their kind casts to, or the click throws ClassCastException.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.quasanex.slideshow.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object obj;

    public DialogClickListener(int kind, Object obj) {
        this.kind = kind;
        this.obj = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                ((JsResult) obj).confirm();
                break;
            case 1:
                ((JsResult)obj).confirm();
                break;
            case 2:
                ((JsResult) obj).cancel();
                break;
            default:
                ((MainActivity)obj).finish();
                break;
        }
    }
}
