package app.web

import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.NodeRunner
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kind 0 posts the JSON text to the local node server and hands the outcome back
 * on the main thread; other kinds show the text as a toast.
 */
class NodeRequestTask(
    val activity: BrowserActivity,
    private val text: String,
    private val kind: Int,
    ) : Runnable {

    override fun run() {
        when (kind) {
            // Kind 0 does network I/O, so it cannot run on the main thread; any exception or
            // non-2xx reply ends up in result.
            0 -> {
                val result = runCatching {
                    val conn = URL("http://127.0.0.1:" + NodeRunner.port + activity.nodePath)
                        .openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 30000
                    conn.setRequestProperty("Cookie", "appk=${NodeRunner.appKey}")
                    conn.setRequestProperty("Content-Type", "application/json")
                    try {
                        // The JSON text is sent as UTF-8 bytes.
                        conn.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                        if (conn.responseCode !in 200..299) {
                            val body = (conn.errorStream ?: conn.inputStream)
                                .bufferedReader().use { it.readText() }
                            // Takes the first "error" string from the reply body; without one, the
                            // status code becomes the message.
                            val msg = Regex("\"error\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                                ?: "The app answered ${conn.responseCode}."
                            error(msg)
                        }
                    } finally {
                        // The connection is released on success and on failure alike.
                        conn.disconnect()
                    }
                }
                // The outcome, success or failure, is handed back on the main thread.
                activity.mainHandler.post(ResultHandlerRunnable(activity, result))
            }
            else -> activity.showToast(text)
        }
    }
}
