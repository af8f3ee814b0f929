/*
 * Downloads a picture for the browser screen, either by decoding a base64 data URL or by fetching
 * an http(s) address with the WebView's cookies, and turns it into bytes plus a MIME type. All of
 * the work runs inside one runCatching, so every failure becomes a failed Result instead of an
 * exception, including each require message below. That Result goes into an ActionTask with the
 * callback and is posted to the activity's main handler. run() blocks on network I/O until the
 * download ends.
 */
package app.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.BrowserActivity.Companion.isBlocked
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ImageFetcher(
    private val activity: BrowserActivity,
    private val imageUrl: String,
    private val userAgent: String,
    private val referer: String,
    private val callback: (ByteArray, String) -> Unit,
) : Runnable {

    /**
     * Reads the picture bytes (from a base64 data URL or over HTTP, following up to
     * five redirects), re-encodes unrecognised formats as JPEG and hands the result
     * to [callback] on the main thread.
     */
    override fun run() {
        val fetched = runCatching {
            val raw = if (imageUrl.startsWith("data:")) {
                val comma = imageUrl.indexOf(',')
                // A missing comma, or one at index 0, leaves meta empty, so the require fails
                // before substring(comma + 1) is reached; for "data:image/png;base64,..." meta is
                // "data:image/png;base64".
                val meta = if (comma > 0) imageUrl.substring(0, comma) else ""
                require(meta.contains(";base64")) { "This picture cannot be read." }
                Base64.decode(imageUrl.substring(comma + 1), Base64.DEFAULT)
            } else {
                val origin = Uri.parse(imageUrl)
                // Only http and https are fetched; other schemes, and addresses that isBlocked
                // rejects, fail here with the scheme in the message.
                require((origin.scheme == "http" || origin.scheme == "https") &&
                        !isBlocked(origin)
                ) { "This picture cannot be read (${origin.scheme})." }
                var target = URL(imageUrl)
                var redirects = 0
                var conn: HttpURLConnection? = null
                try {
                    while (true) {
                        conn = target.openConnection() as HttpURLConnection
                        // Redirects are followed by hand so that every hop can be checked with
                        // isBlocked and sent its own cookies.
                        conn.instanceFollowRedirects = false
                        conn.connectTimeout = 15000
                        conn.readTimeout = 30000
                        conn.setRequestProperty("User-Agent", userAgent)
                        if (referer.startsWith("http")) conn.setRequestProperty("Referer", referer)
                        CookieManager.getInstance().getCookie(target.toString())
                            ?.let { conn.setRequestProperty("Cookie", it) }
                        conn.setRequestProperty("Accept", "image/avif,image/webp,image/*,*/*;q=0.8")
                        val code = conn.responseCode
                        // After five followed redirects, a sixth 3xx response falls to the else
                        // branch and fails with a message such as "The site answered 302...".
                        if (code in 300..399 && redirects < 5) {
                            val loc = conn.getHeaderField("Location")
                            if (loc != null) {
                                target = URL(target, loc)
                                conn.disconnect()
                                // The previous connection is closed before this check, so a
                                // blocked redirect target is never opened.
                                require(!isBlocked(Uri.parse(target.toString()))) { "Blocked." }
                                redirects += 1
                                continue
                            }
                        } else {
                            require(code in 200..299) {
                                "The site answered $code: open the picture or its page first, then try again."
                            }
                        }
                        break
                    }
                    // contentLengthLong is -1 when the server sends no length, which passes here;
                    // the read loop below enforces the same limit.
                    require(conn.contentLengthLong <= 15_000_000L) {
                        "That picture is over 15 MB."
                    }
                    val bos = ByteArrayOutputStream()
                    val buf = ByteArray(65536)
                    conn.inputStream.use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            bos.write(buf, 0, n)
                            // The size is checked after each chunk, so reading stops at the first
                            // read of up to 64 KB that takes the total past 15,000,000 bytes.
                            require(bos.size() <= 15_000_000) { "That picture is over 15 MB." }
                        }
                    }
                    bos.toByteArray()
                } finally {
                    // The connection is released on every path, error answers and oversized
                    // pictures included.
                    conn?.disconnect()
                }
            }
            // A recognised type keeps the original bytes; otherwise the bytes are decoded and
            // re-encoded as JPEG at quality 92.
            val sniffed = activity.sniffMimeType(raw)
            if (sniffed != null) {
                Pair(raw, sniffed)
            } else {
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                    ?: throw IllegalArgumentException("That is not a picture (the site sent a page instead): open the picture first.")
                val jpg = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, jpg)
                // Frees the bitmap's pixel memory as soon as the JPEG bytes are written.
                bmp.recycle()
                Pair(jpg.toByteArray(), "image/jpeg")
            }
        }
        activity.mainHandler.post(ActionTask(activity, fetched, callback, 1))
    }
}
