/*
 * Routes WebView page-script events to one of two host activities, chosen by mode. In mode 0, load
 * progress drives the BrowserActivity's progress bar. In mode 1, script alerts, confirms and file
 * choosers are handled by the MainActivity. All other mode and event pairs fall through to the
 * default WebChromeClient behaviour. Each handled branch casts host with as, so a host that does
 * not match its mode throws ClassCastException at the first handled event.
 */
package app.web

import android.app.AlertDialog
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.MainActivity

/**
 * [host] is the [BrowserActivity] when [mode] is 0 and the [MainActivity] when [mode] is 1.
 */
class BrowserChromeClient(
    val host: ComponentActivity,
    val mode: Int,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        when (mode) {
            // A value of 100 or more resets the bar to 0, so a finished load leaves an empty bar
            // rather than a full one; for example 42 shows 42 and 100 shows 0.
            0 -> (host as BrowserActivity).progressBar.setProgress(if (newProgress >= 100) 0 else newProgress)
            else -> super.onProgressChanged(view, newProgress)
        }
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return when (mode) {
            1 -> {
                AlertDialog.Builder(host as MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // Returning true tells the WebView that the alert is handled here, so the page
                // waits until confirm or cancel is called on result.
                true
            }

            else -> super.onJsAlert(view, url, message, result)
        }
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return when (mode) {
            1 -> {
                // Cancel, back and touching outside the dialog all end in result.cancel(), so the
                // page's confirm() gets false in each of those cases.
                AlertDialog.Builder(host as MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                true
            }

            else -> super.onJsConfirm(view, url, message, result)
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        return when (mode) {
            1 -> {
                val activity = host as MainActivity
                // Any earlier chooser callback still stored on the activity is answered with null
                // first, so that request is ended rather than left unanswered before it is
                // replaced.
                activity.filePathCallback?.onReceiveValue(null)
                activity.filePathCallback = filePathCallback
                try {
                    val intent = fileChooserParams.createIntent()
                    activity.fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    // If building or launching the intent throws, the stored callback is cleared
                    // and false is returned, so the WebView treats the chooser as not shown.
                    activity.filePathCallback = null
                    false
                }
            }

            else -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }
}
