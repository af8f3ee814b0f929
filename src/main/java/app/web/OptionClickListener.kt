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
        val choice = options[i]
        val target = url
        val activity = browser
        when (choice) {
            "Open the picture" ->
                if (target.startsWith("data:")) activity.showToast("This one is a small preview: open its page for the full size.")
                else activity.webView.loadUrl(target)
            "Save to device" -> activity.fetchPicture(target, SaveResultHandler(0, activity))
            else -> activity.fetchPicture(target, NodeUploader(activity, target))
        }
    }
}
