/*
 * Runs one deferred piece of work whose kind decides how target, value and extra are cast and
 * used. Kind 0 passes an update status to the page, and kind 1 finishes a picture download on the
 * browser screen. Kind 2 hands bytes and a MIME type to a two-argument callback, which kind 1
 * starts on a new thread. Kind 3 opens the browser screen from the main screen, and any other kind
 * reports a page read.
 */
package app.web

import android.content.Intent
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.MainActivity
import java.util.concurrent.CountDownLatch
import kotlin.jvm.functions.Function2
import org.json.JSONObject

class ActionTask(
    val target: Any,
    val value: Any?,
    val extra: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Builds a kind 2 task with the MIME type in value and the bytes in extra, the order the kind
     * 2 branch reads them in.
     */
    constructor(callback: (ByteArray, String) -> Unit, data: ByteArray, mime: String) : this(callback, mime, data, 2)

    override fun run() {
        when (kind) {
            0 -> {
                val bridge = target as UpdateBridge
                bridge.webView.evaluateJavascript(
                    "window.onUpdateResult && window.onUpdateResult(" +
                        JSONObject.quote(value as String) + ", " +
                        JSONObject.quote(extra as String) + ")", null)
            }
            1 -> {
                val activity = target as BrowserActivity
                activity.fetchingPicture = false
                activity.progressBar.isIndeterminate = false
                val result = value as Result<Pair<ByteArray, String>>
                result.onSuccess { (data, mime) ->
                    if (data.size < 2_000) {
                        activity.showToast("That picture is very small: open it first for a bigger one.")
                    } else {
                        Thread(ActionTask(extra!!, mime, data, 2)).start()
                    }
                }
                result.exceptionOrNull()?.let { failure -> activity.showToast(failure.message ?: "Could not get the picture.") }
            }
            2 -> {
                // The plain Function2 interface: a cast to a function type checks the arity, and
                // SaveResultHandler, a function of one and of two arguments, counts as one.
                val browser = target as Function2<ByteArray, String, Unit>
                browser.invoke(extra as ByteArray, value as String)
            }
            3 -> {
                val mainActivity = target as MainActivity
                val launcher = mainActivity.mediaPickerLauncher
                val intent = Intent(mainActivity, BrowserActivity::class.java)
                    .putExtra("url", value as String)
                    .putExtra("post", extra as String)
                launcher.launch(intent)
            }
            else -> {
                val reader = target as PageReader
                val json = extra as JSONObject
                try {
                    // A failed request is swallowed, so the latch below is still counted down and
                    // a thread waiting on it is released either way.
                    PageReader.request("/api/reader/done", json.toString())
                } catch (_: Throwable) {
                }
                (value as CountDownLatch?)?.countDown()
            }
        }
    }
}
