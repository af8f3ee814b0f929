/*
 * Acts both as a string callback and as an activity-result handler. As a callback it forwards each
 * message to the main thread as a MainMessageRunnable of kind 1. As a result handler, kind 0
 * answers the WebView's pending file chooser, and other kinds notify the page only on RESULT_OK.
 */
package app.web

import android.app.Activity
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.quasanex.slideshow.MainActivity

// Runs when the browser or file-chooser activity finishes, and posts messages to the main thread.
class PickerCallback(private val activity: MainActivity, private val kind: Int) :
    ActivityResultCallback<ActivityResult>, (Any?) -> Any? {
    override fun invoke(message: Any?): Any? {
        val summary = message as String
        activity.mainHandler.post(MainMessageRunnable(activity, summary, 1))
        return Unit
    }

    override fun onActivityResult(result: ActivityResult) {
        if (kind == 0) {
            val cb = activity.filePathCallback
            cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            // Cleared after one answer so the same file-chooser callback is not answered twice.
            activity.filePathCallback = null
        } else if (result.resultCode == Activity.RESULT_OK) {
            activity.web.evaluateJavascript("window.onBrowserPicked && window.onBrowserPicked()", null)
        }
    }
}
