package app.web

import android.webkit.JavascriptInterface
import com.quasanex.slideshow.MainActivity
import java.util.regex.Pattern

// Exposed to JavaScript in the app WebView so it can open the native browser screens.
class JsBridge(private val activity: MainActivity) {
    /**
     * JavaScript calls arrive on a WebView thread, not the main one, so work is posted to
     * mainHandler.
     */
    @JavascriptInterface
    fun open(query: String, post: String, beat: Int) {
        if (post.length > 0) {
            // A non-empty post must look like /api/slideshows/0a1b2c3d4e/parts/2/pics/web?beat=5,
            // otherwise the call is dropped.
            val matcher = Pattern.compile("^/api/slideshows/[0-9a-f]{10}/parts/\\d+/pics/web\\?beat=\\d+$").matcher(post)
            if (!matcher.matches()) return
        }
        activity.mainHandler.post(BrowserLauncher(activity, query, post, beat))
    }

    @JavascriptInterface
    fun openPage(url: String, post: String) {
        if (!Pattern.compile("^/api/research/[0-9a-f]{10}/page$").matcher(post).matches()) return
        // After the scheme, 3 to 1500 non-space characters are allowed.
        if (!Pattern.compile("^https?://\\S{3,1500}$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(url).matches()) return
        activity.mainHandler.post(ActionTask(activity, url, post, 3))
    }
}
