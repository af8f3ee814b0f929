package app.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.quasanex.slideshow.MainActivity
import org.json.JSONObject

/**
 * Exposed to the web page's JavaScript.
 * The page calls `signIn(webClientId)` and then
 * awaits the global callback `window.onGoogleToken(idToken, error)`.
 */
class GoogleSignInBridge(
    val activity: MainActivity,
    val webView: WebView,
) {
    /**
     * JavaScript interface calls arrive off the UI thread. The sign-in request is therefore posted
     * to it.
     */
    @JavascriptInterface
    fun signIn(webClientId: String) {
        activity.runOnUiThread(WebScriptRunnable(this, webClientId, 0))
    }

    companion object {
        /** Hand the result (token or error) back to the web page. */
        @JvmStatic
        fun deliverToken(
            bridge: GoogleSignInBridge,
            idToken: String?,
            error: String?,
        ) {
            // quote() escapes the values for JavaScript. A null becomes "", and `"" || null` is
            // null in the page. For example, idToken "abc" and no error give onGoogleToken("abc",
            // null). The leading check skips the call if the page has no handler.
            val js = "window.onGoogleToken && window.onGoogleToken(" +
                    JSONObject.quote(idToken ?: "") + " || null, " +
                    JSONObject.quote(error ?: "") + " || null)"
            bridge.activity.runOnUiThread(WebScriptRunnable(bridge, js, 1))
        }
    }
}
