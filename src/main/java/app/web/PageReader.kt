/*
 * Owns a hidden scraping WebView and the state of the single page job held in pendingJob.
 * PageExtractTask sets that job and its timing fields through the main-thread handler. finish
 * turns the outcome into a result object and hands it, with the latch, to ActionTask on a new
 * thread. request is the shared HTTP helper for the local engine.
 */
package app.web

import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.BackgroundLoop
import app.text.PatternHolder
import com.quasanex.slideshow.MainActivity
import com.quasanex.slideshow.NodeRunner
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

class PageReader(act: MainActivity, container: FrameLayout) {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    val view: WebView = WebView(act)
    @Volatile var busy = false
    @JvmField
    var pendingJob: JSONObject? = null
    @JvmField
    var startedAt = 0L
    @JvmField
    var pendingError: String? = null
    var latch: CountDownLatch? = null
    @JvmField
    var lastLength = -1

    init {
        // Index 0 puts this WebView beneath the container's other children, filling the container.
        container.addView(view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view.settings.apply {
            @Suppress("SetJavaScriptEnabled") javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            blockNetworkImage = true
            loadsImagesAutomatically = false
            mediaPlaybackRequiresUserGesture = true
        }
        view.setWebViewClient(BrowserWebViewClient(1, this))
        view.setWebChromeClient(WebChromeClient())
        val worker = Thread(BackgroundLoop(4, this))
        // As a daemon, the worker does not keep the process alive on exit.
        worker.isDaemon = true
        worker.name = "page-reader"
        worker.start()
    }

    fun finish(page: JSONObject?, error: String?) {
        // Only the first finish for a job counts: pendingJob is cleared here, so later calls
        // return early.
        val job = pendingJob ?: return
        pendingJob = null
        val res = JSONObject().put("id", job.optInt("id"))
        if (page != null && error == null) {
            res.put("ok", true)
            for (f in arrayOf("title", "site", "date", "text", "url")) res.put(f, page.optString(f))
        } else {
            res.put("ok", false)
            // A null page with no error is reported as too little text, and any error marks the
            // result not ok, even when a page is present.
            res.put("error", error ?: "too little text")
        }
        // unload the page once its scrape is over
        if (!busy) {
            try { view.stopLoading(); view.loadUrl("about:blank") } catch (_: Throwable) {}
        }
        Thread(ActionTask(this, latch, res, 4)).start()
    }

    companion object {
        @JvmField
        val patterns = PatternHolder()

        // Calls the local engine; a body turns the request into a JSON POST.
        fun request(path: String, body: String?): Pair<Int, String> {
            // Without a body this is a GET; with one, it becomes a UTF-8 JSON POST. Connection and
            // I/O exceptions propagate to the caller.
            val conn = URL("http://127.0.0.1:" + NodeRunner.port + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 40000
            conn.setRequestProperty("Cookie", "appk=" + NodeRunner.appKey)
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
            }
            try {
                if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // A non-2xx response returns its code with empty text, for example (404, "").
                val text = if (200 <= code && code < 300) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    reader.readText()
                } else ""
                return Pair(code, text)
            } finally {
                conn.disconnect()
            }
        }
    }
}
