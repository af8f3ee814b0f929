/*
 * Acts on the result string of a script run with evaluateJavascript. Kind 0 takes the page read
 * from ClickAction and starts a request on a new thread. Kind 1 takes a picture link and shows the
 * picture menu. Any other kind reloads MainActivity unless the result is true.
 */
package app.web

import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import app.io.IoUtils
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.MainActivity
import org.json.JSONObject

/** Handles the results of scripts run in a page; [kind] tells which script it was. */
class ScriptResultCallback(val activity: ComponentActivity, val kind: Int) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        when (kind) {
            0 -> {
                val json = IoUtils.parseJson(value)
                val data = json?.optString("text").orEmpty()
                val browser = activity as BrowserActivity
                // A missing or unparsed result gives empty text and lands here, so json is
                // non-null in the other branch.
                if (data.length < 300) {
                    browser.showToast("This page has too little text: open the article or thread itself.")
                } else {
                    // Set before the thread starts, so the read-page button ignores presses while
                    // this request runs.
                    browser.fetchingPicture = true
                    val request = JSONObject()
                        .put("url", json!!.optString("url"))
                        .put("title", json.optString("title"))
                        .put("site", json.optString("site"))
                        .put("date", json.optString("date"))
                        .put("text", data.take(60_000))
                        .put("from", browser.startUrl.value)
                        .toString()
                    Thread(NodeRequestTask(browser, request, 0)).start()
                }
            }
            1 -> {
                // The result arrives as a JSON string literal, so the quotes and the escaped = and
                // / are undone; a null script result arrives as the text null.
                val link = value?.trim('"')
                    ?.replace("\\u003D", "=")
                    ?.replace("\\/", "/")
                    .orEmpty()
                val browser = activity as BrowserActivity
                if (link.isBlank() || link == "null") {
                    browser.showToast("No picture there: press and hold the picture itself.")
                } else {
                    browser.showImageMenu(link)
                }
            }
            else -> {
                // Any result other than the exact text "true" calls reload, including null.
                if (value != "true") (activity as MainActivity).reload()
            }
        }
    }
}
