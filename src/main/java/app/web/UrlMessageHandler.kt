package app.web

import android.os.Handler
import android.os.Message
import com.quasanex.slideshow.BrowserActivity

/** Shows the picture menu for the message's URL, or falls back to [BrowserActivity.findImageAtTouch]. */
class UrlMessageHandler(val browser: BrowserActivity) : Handler.Callback {

    /**
     * Returns true, so the message always counts as handled, even when falling back.
     */
    override fun handleMessage(message: Message): Boolean {
        val url = message.data.getString("url")
        if (url.isNullOrBlank()) browser.findImageAtTouch() else browser.showImageMenu(url)
        return true
    }
}
