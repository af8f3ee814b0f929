package app.web

import com.quasanex.slideshow.MainActivity
import com.quasanex.slideshow.NodeRunner
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

// Kind 0 asks the engine whether the slideshow app is busy; kind 1 recreates the activity.
class BusyChecker(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            var busyLabel: String? = null
            var conn: HttpURLConnection? = null
            try {
                // The engine is asked over loopback with the app key cookie. Timeouts of 1.5 s to
                // connect and 2.5 s to read bound the wait.
                val url = URL("http://127.0.0.1:" + NodeRunner.port + "/api/app/busy")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 1500
                conn.readTimeout = 2500
                conn.setRequestProperty("Cookie", "appk=" + NodeRunner.appKey)
                val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                val responseText = reader.use { it.readText() }
                val json = JSONObject(responseText)
                // The label is set only when busy is true. Null means not busy, including after
                // any failure.
                if (json.optBoolean("busy")) busyLabel = json.optString("label")
            } catch (_: Exception) {
                // any failure counts as not busy
            } finally {
                // The connection is released after every check, failed ones included.
                conn?.disconnect()
            }
            // This is posted even when the label is null, so the main thread always gets an
            // answer.
            activity.mainHandler.post(MainMessageRunnable(activity, busyLabel, 0))
        } else {
            // Kind 1 skips the check and rebuilds the activity directly.
            activity.recreate()
        }
    }
}
