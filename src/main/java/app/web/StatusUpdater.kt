/*
 * Runs on the main thread with the engine's state. When connected, it swaps the status text for
 * the app WebView and loads the page with the app key and saved route. Otherwise it reports the
 * exit code, gives up after 120 retries, or keeps polling.
 */
package app.web

import android.view.View
import app.util.UrlUtils
import com.quasanex.slideshow.MainActivity
import com.quasanex.slideshow.NodeRunner

// Shows the app page once the engine is up, otherwise the engine's startup status.
class StatusUpdater(private val connected: Boolean, private val activity: MainActivity, private val retries: Int) : Runnable {
    override fun run() {
        if (connected) {
            activity.statusText.visibility = View.GONE
            activity.web.visibility = View.VISIBLE
            val appPort = NodeRunner.port
            val appKey = NodeRunner.appKey
            val base = UrlUtils.withPort(appPort, "http://127.0.0.1:")
            // A null route appends nothing, leaving just the app_key query.
            activity.web.loadUrl(base + "/?app_key=" + appKey + (activity.route ?: ""))
            // load the bridge WebView only once
            if (activity.bridge.url == null) activity.bridge.loadUrl(base + "/?app_key=" + appKey + "&next=bridge")
        } else {
            val code = NodeRunner.exitCode
            if (code != null) {
                activity.statusText.text = "The slideshow engine stopped (code " + code + "). Close the app and open it again."
            } else if (retries > 120) {
                activity.statusText.text = "The slideshow engine did not start. Close the app and open it again."
            } else {
                activity.statusText.text = "Starting the slideshow engine\u2026"
                // Polls again after 250 ms, passing the current retry count on to
                // NodePollRunnable.
                activity.mainHandler.postDelayed(NodePollRunnable(activity, retries, 0), 250)
            }
        }
    }
}
