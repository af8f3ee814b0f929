package app.web

import android.webkit.DownloadListener
import com.quasanex.slideshow.BrowserActivity

class DownloadStartListener(
    val activity: BrowserActivity
) : DownloadListener {

    /**
     * Downloads are not saved as files: a picture opens the image menu instead,
     * anything else only shows a toast.
     */
    override fun onDownloadStart(
        url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long
    ) {
        if (activity.urlMode) {
            activity.showToast("Downloads are not used here: open the page itself.")
            return
        }
        // The MIME type may be null; a data:image URL counts as a picture whatever it says.
        if (mimetype.orEmpty().startsWith("image/") || url.startsWith("data:image/")) {
            activity.showImageMenu(url)
        } else {
            activity.showToast("Only pictures can be used here.")
        }
    }
}
