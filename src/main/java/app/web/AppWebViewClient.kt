package app.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quasanex.slideshow.MainActivity

/**
 * Kind 1 is the app WebView. Other kinds keep default behavior except when the renderer dies.
 */
class AppWebViewClient(private val activity: MainActivity, private val kind: Int) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (kind != 1) return super.shouldOverrideUrlLoading(view, request)
        val url = request?.url
        // Loopback pages and a missing URL stay in the WebView. Any other host opens externally
        // where an installed app handles it, and returning true cancels the in-WebView load.
        if (url == null || url.host == "127.0.0.1") return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (_: ActivityNotFoundException) {
            // no installed app handles this link: it stays unopened
        }
        return true
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (kind != 1) {
            super.doUpdateVisitedHistory(view, url, isReload)
            return
        }
        // This also tracks in-page history changes, not just full page loads.
        activity.pendingUrl = url
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (kind != 1) {
            super.onPageFinished(view, url)
            return
        }
        // The hook records the download name for both real clicks (capture phase) and
        // script-called anchor.click(), for the blob save path. __nameHook stops the click wrapper
        // from being installed twice on reloads.
        val hook = "(() => { if (window.__nameHook) return; window.__nameHook = 1;\n" +
            "            document.addEventListener('click', (e) => { const a = e.target.closest && e.target.closest('a[download]'); if (a) window.__lastDownloadName = a.download; }, true);\n" +
            "            const click = HTMLAnchorElement.prototype.click; HTMLAnchorElement.prototype.click = function () { if (this.download) window.__lastDownloadName = this.download; return click.call(this); }; })()"
        view?.evaluateJavascript(hook, null)
        activity.pendingUrl = url
        activity.loaded = true
    }

    /**
     * Returning true claims the crash. Returning false would make WebView end the whole app
     * process.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
        if (kind != 0) {
            // the renderer died: let MainActivity drop the dead WebView
            val surface = view ?: return true
            MainActivity.destroyWebView(activity, surface)
            return true
        }
        // the renderer died: let MainActivity drop the dead WebView
        val dead = view ?: return true
        MainActivity.destroyWebView(activity, dead)
        return true
    }
}
