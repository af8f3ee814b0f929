package app.web

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import com.quasanex.slideshow.BrowserActivity

class ImageLongClickListener(
    val activity: BrowserActivity
) : View.OnLongClickListener {

    /**
     * Long-press opens the image menu for the picture under the finger.
     * Does nothing while the activity is in URL mode.
     */
    override fun onLongClick(v: View): Boolean {
        // Returning false leaves the long press unconsumed in URL mode.
        if (activity.urlMode) return false
        val hit = activity.webView.hitTestResult
        when (hit.type) {
            WebView.HitTestResult.IMAGE_TYPE -> {
                val url = hit.extra
                // The hit test can report an image without its URL; the touch-point lookup is used
                // instead.
                if (url != null) {
                    activity.showImageMenu(url)
                } else {
                    activity.findImageAtTouch()
                }
                return true
            }
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                // A linked picture: ask the WebView for its URL.
                val msg = Message.obtain(Handler(Looper.getMainLooper(), UrlMessageHandler(activity)))
                activity.webView.requestImageRef(msg)
                return true
            }
            else -> {
                // Nothing recognised by the hit test: look for a picture at the touch point.
                activity.findImageAtTouch()
                return true
            }
        }
    }

}
