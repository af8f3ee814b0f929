package app.web

import android.content.DialogInterface
import com.quasanex.slideshow.BrowserActivity

/** A choice in the picture menu: open the picture, save it, or hand it on. */
class OptionClickListener(
    val options: Array<String>,
    val url: String,
    val browser: BrowserActivity,
) : DialogInterface.OnClickListener {

    /**
     * Choices are matched by label text, so labels must match exactly. Any other label uploads via
     * NodeUploader. Data URLs are never loaded.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        when (options[i]) {
            "Open the picture" ->
                if (url.startsWith("data:")) browser.showToast("This one is a small preview: open its page for the full size.")
                else browser.webView.loadUrl(url)
            "Save to device" -> browser.fetchPicture(url, SaveResultHandler(0, browser))
            else -> browser.fetchPicture(url, NodeUploader(browser, url))
        }
    }
}
