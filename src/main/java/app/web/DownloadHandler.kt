/*
 * Routes WebView downloads by URL: blob URLs are read back inside the page and passed as base64 to
 * AppSaver, while other URLs post a saving status and are fetched by FileDownloader on a new
 * thread.
 */
package app.web

import android.webkit.DownloadListener
import com.quasanex.slideshow.MainActivity
import org.json.JSONObject

// Handles downloads from the app WebView: blob URLs are read in the page, others are fetched natively.
class DownloadHandler(
    private val activity: MainActivity,
    private val callbacks: MediaSaver,
) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        url!!
        if (url.startsWith("blob:")) {
            val name = "slideshow.txt"
            // JSONObject.quote makes the URL a quoted JS string, and only the base64 part after
            // the data URL's first comma is passed on.
            val js = "(async () => { const b = await (await fetch(" + JSONObject.quote(url) + ")).blob(); const r = new FileReader();\n" +
                "            r.onload = () => AppSaver.saveBase64(window.__lastDownloadName || '" + name + "', b.type, String(r.result).split(',')[1]); r.readAsDataURL(b); })()"
            activity.web.evaluateJavascript(js, null)
            return
        }
        callbacks.callback.invoke("Saving\u2026")
        val runnable = FileDownloader(url, mimetype, contentDisposition, callbacks)
        Thread(runnable).start()
    }
}
