/*
 * Uploads a fetched picture to the local node server and has the (bytes, MIME) shape of
 * ImageFetcher's callback. The request carries the app key cookie plus the page and source URLs.
 * Its outcome, success or the server's error text, is posted to the main handler in a
 * ResultHandlerRunnable.
 */
package app.web

import android.net.Uri
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.NodeRunner
import java.net.HttpURLConnection
import java.net.URL

class NodeUploader(
    val activity: BrowserActivity,
    private val sourceUrl: String,
    ) : (ByteArray, String) -> Unit {

    // Posts the picture bytes to the local node server, with the page and source URLs in the query.
    override fun invoke(bytes: ByteArray, mime: String) {
        val pageUrl = activity.pageUrl
        val result = runCatching {
            // Non-web sources such as data URLs are sent as an empty src, and long ones are cut to
            // 1500 characters.
            val src = if (sourceUrl.startsWith("http")) sourceUrl.take(1500) else ""
            val pg = if (pageUrl.startsWith("http")) pageUrl else ""
            val q = "&page=" + Uri.encode(pg) + "&src=" + Uri.encode(src)
            val conn = URL("http://127.0.0.1:" + NodeRunner.port + activity.nodePath + q)
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 60000
            conn.setRequestProperty("Cookie", "appk=${NodeRunner.appKey}")
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // Sets Content-Length to the byte count and streams the body without buffering it a
            // second time.
            conn.setFixedLengthStreamingMode(bytes.size)
            try {
                conn.outputStream.use { it.write(bytes) }
                if (conn.responseCode !in 200..299) {
                    val body = (conn.errorStream ?: conn.inputStream)
                        .bufferedReader().use { it.readText() }
                    // Uses the server's "error" JSON field as the failure message and falls back
                    // to the status code.
                    val msg = Regex("\"error\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                        ?: "The app answered ${conn.responseCode}."
                    error(msg)
                }
            } finally {
                // The connection is released on success and on failure alike.
                conn.disconnect()
            }
        }
        activity.mainHandler.post(ResultHandlerRunnable(result, activity))
    }
}
