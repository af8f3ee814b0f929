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
        p1: String, p2: String?, p3: String?, p4: String?, p5: Long
    ) {
        if (activity.urlMode) {
            activity.showToast("Downloads are not used here: open the page itself.")
            return
        }
        // p4 is the MIME type and may be null; a data:image URL counts as a picture whatever it
        // says.
        if (p4.orEmpty().startsWith("image/") || p1.startsWith("data:image/")) {
            activity.showImageMenu(p1)
        } else {
            activity.showToast("Only pictures can be used here.")
        }
    }
}
