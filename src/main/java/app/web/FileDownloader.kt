/*
 * Downloads one URL on its own thread with the WebView's cookies, works out a MIME type and a file
 * name, and streams the body into writeToMediaStore. It then reports the saved target, or the
 * exception message, through the saver's callback.
 */
package app.web

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

// Fetches a URL on a background thread and hands the stream to the saver.
class FileDownloader(
    private val url: String,
    private val mimeType: String?,
    private val contentDisposition: String?,
    private val owner: MediaSaver,
) : Runnable {
    override fun run() {
        val cb = owner.callback
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            val cookie = CookieManager.getInstance().getCookie(url)
            // Request headers must be set before anything below connects, which conn.contentType
            // and getHeaderField can do.
            conn.setRequestProperty("Cookie", cookie ?: "")
            var suggested = mimeType
            suggested = if (suggested != null && suggested.isBlank()) null else suggested
            val contentTypeHeader = suggested ?: conn.contentType
            val type = contentTypeHeader ?: "application/octet-stream"
            // A blank mimetype falls back to the response header, then to
            // application/octet-stream; parameters are dropped, so "text/plain; charset=utf-8"
            // gives "text/plain".
            val mime = type.substringBefore(';')
            val pattern = Pattern.compile("filename=\"?([^\";]+)")
            val disposition = contentDisposition ?: conn.getHeaderField("content-disposition")
            val line = disposition ?: ""
            val matcher = pattern.matcher(line)
            val raw = if (matcher.find(0)) matcher.group(1) else null
            // Without a filename in the disposition, the last path segment minus its query is
            // used: ".../a/b.png?x=1" gives b.png, and a URL ending in '/' gives slideshow.
            val name = raw ?: url.substringAfterLast('/').substringBefore('?').let { if (it.isBlank()) "slideshow" else it }
            val input = conn.inputStream
            val target = owner.writeToMediaStore(name, mime, input)
            cb.invoke("Saved to $target")
        } catch (e: Exception) {
            cb.invoke("Could not save: " + e.message)
        } finally {
            // The connection is released after every download, failed ones included.
            conn?.disconnect()
        }
    }
}
