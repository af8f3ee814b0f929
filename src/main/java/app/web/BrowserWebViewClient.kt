/*
 * Filters and watches WebView navigation for two hosts chosen by mode: BrowserActivity in mode 0
 * and a PageReader in other modes. Both modes refuse non-http(s) schemes and URLs rejected by
 * BrowserActivity.isBlocked, and answer blocked resource requests with an empty 403 instead of
 * fetching them. In mode 0, finished loads and history updates keep the activity's progress bar
 * and pageUrl current, and a crashed renderer finishes the activity. In mode 1, main-frame load
 * and certificate errors become the PageReader's pendingError while a pendingJob exists. In other
 * modes, a crashed renderer ends the session and discards the WebView.
 */
package app.web

import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quasanex.slideshow.BrowserActivity
import java.io.ByteArrayInputStream

/**
 * The WebViewClient shared by the in-app web browser and the app browser.
 * [host] is the [BrowserActivity] when [mode] is 0 and the [PageReader] otherwise.
 * URL filtering and link interception work the same in both modes.
 */
class BrowserWebViewClient(
    val mode: Int,
    val host: Any,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        return when (mode) {
            0 -> {
                val scheme = req.url.scheme?.lowercase()
                // Returning true cancels the navigation, so a mailto: link never loads; a null
                // scheme also fails both comparisons and is dropped.
                if (scheme != "http" && scheme != "https") return true
                if (BrowserActivity.isBlocked(req.url)) return true
                false
            }

            else -> {
                // This is the same rule as mode 0, written as a return of isBlocked: an allowed
                // https URL gives false and loads, and a blocked one gives true and is dropped.
                val scheme = req.url.scheme?.lowercase()
                when (scheme) {
                    "http", "https" -> {
                        // Stay in the WebView for site URLs that are not blocked.
                        BrowserActivity.isBlocked(req.url)
                    }

                    else -> true // other schemes are never loaded
                }
            }
        }
    }

    /**
     * WebView calls this on a background thread for every resource, subresources included, so
     * isBlocked runs off the UI thread here.
     */
    override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
        return when (mode) {
            0 -> {
                if (!BrowserActivity.isBlocked(req.url)) {
                    return null // allowed -> fetch normally
                }
                // A blocked request gets an empty 403 response rather than a network fetch, so the
                // page sees an ordinary error status.
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Blocked",
                    emptyMap(),
                    ByteArrayInputStream("".toByteArray()),
                )
            }

            else -> {
                if (!BrowserActivity.isBlocked(req.url)) {
                    return null // allowed -> fetch normally
                }
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Blocked",
                    emptyMap(),
                    ByteArrayInputStream("".toByteArray()),
                )
            }
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        when (mode) {
            0 -> (host as BrowserActivity).finish()
            else -> {
                val session = host as PageReader
                // busy is set to true before finish is called with a null result and the reason
                // text.
                session.busy = true
                session.finish(null, "the app browser stopped")
                // The dead WebView is detached from its parent, if it has one, and then destroyed,
                // because it cannot be used again once its render process is gone.
                val parent = view.getParent() as? ViewGroup
                parent?.removeView(view)
                view.destroy()
            }
        }
        // Returning true reports the crash as handled; returning false would let the system kill
        // the whole app.
        return true
    }

    override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
        when (mode) {
            1 -> {
                // Subresource failures are ignored. For example, a main-frame description
                // net::ERR_NAME_NOT_RESOLVED is stored as "did not open
                // (net::ERR_NAME_NOT_RESOLVED)", but only while a job is pending.
                if (req.isForMainFrame) {
                    val session = host as PageReader
                    if (session.pendingJob != null) {
                        session.pendingError = "did not open (" + error.description + ")"
                    }
                }
            }

            else -> super.onReceivedError(view, req, error)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        when (mode) {
            1 -> {
                // The load is refused rather than allowed to proceed past an invalid certificate,
                // and the message is recorded only when a job is pending.
                handler.cancel()
                val session = host as PageReader
                if (session.pendingJob != null) {
                    session.pendingError = "the site's security certificate is not valid"
                }
            }

            else -> super.onReceivedSslError(view, handler, error)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        when (mode) {
            0 -> {
                val activity = host as BrowserActivity
                // pageUrl takes the URL that actually finished loading, which can differ from the
                // requested one after a redirect.
                activity.progressBar.setProgress(0)
                activity.pageUrl = url
            }

            else -> super.onPageFinished(view, url)
        }
    }

    /**
     * pageUrl also follows navigations that are recorded in history, not only finished page loads.
     */
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        when (mode) {
            0 -> {
                (host as BrowserActivity).pageUrl = url
            }

            else -> super.doUpdateVisitedHistory(view, url, isReload)
        }
    }
}
