/*
 * Settles a JavaScript dialog's JsResult when the user cancels the dialog: kind 0 confirms it and
 * every other kind cancels it, so a dismissed dialog still answers the page.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public DialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                result.confirm();
                break;
            default:
                result.cancel();
                break;
        }
    }
}
