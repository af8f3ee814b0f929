package app.web

import android.content.Context
import com.quasanex.slideshow.BrowserActivity
import java.io.ByteArrayInputStream

/**
 * Kind 0 saves picture bytes to the device and reports the outcome as a toast;
 * other two-argument kinds pass a status on to [UpdateBridge.notifyStatus]. The one-argument
 * form shows a message as a toast on the main thread.
 */
class SaveResultHandler(
    private val kind: Int,
    private val target: Any,
) : (Any, String) -> Unit, (String) -> Unit {

    override operator fun invoke(value: Any, text: String) {
        when (kind) {
            0 -> {
                val bytes = value as ByteArray
                val context: Context = target as BrowserActivity
                val applicationContext = context.applicationContext
                // A one-argument handler on the same context, used to report the outcome as a
                // toast on the main thread.
                val msg = SaveResultHandler(1, context)
                val saver = MediaSaver(applicationContext, msg)
                // The extension follows the MIME type, and anything other than PNG or WebP gets
                // "jpg"; for example "image/png" gives "estudio-web-<millis>.png".
                val savedName = "estudio-web-${System.currentTimeMillis()}." + when (text) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    else -> "jpg"
                }
                // A failed write becomes a toast and is not thrown on to the caller.
                try {
                    val path = saver.writeToMediaStore(
                        savedName, text, ByteArrayInputStream(bytes)
                    )
                    msg.invoke("Saved to $path")
                } catch (e: Exception) {
                    msg.invoke("Could not save: ${e.message}")
                }
            }
            else -> (target as UpdateBridge).notifyStatus(value as String, text)
        }
    }

    override operator fun invoke(message: String) {
        val act = target as BrowserActivity
        // Posted so the toast is shown on the main thread whichever thread calls this.
        act.mainHandler.post(NodeRequestTask(act, message, 1))
    }
}
