/*
 * Drives one page scrape on the main thread in steps chosen by kind. Kind 0 resets the reader's
 * per-job state and loads the URL, then schedules kind 1 three seconds later. Kind 1, and any
 * other kind, runs an extraction script in the reader's WebView and hands its JSON string to
 * ScrapeResultCallback.
 */
package app.web

import android.net.Uri
import com.quasanex.slideshow.BrowserActivity
import org.json.JSONObject

class PageExtractTask(private val reader: PageReader, private val job: JSONObject, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            val url = job.optString("url")
            val uri = Uri.parse(url)
            reader.pendingJob = job
            reader.startedAt = System.currentTimeMillis()
            reader.lastLength = -1
            reader.pendingError = null
            val scheme = uri.scheme
            val isHttp = scheme == "http" || scheme == "https"
            // Non-http(s) schemes, and URIs that BrowserActivity.isBlocked rejects, end the job at
            // once without loading anything.
            if (!isHttp || BrowserActivity.isBlocked(uri)) {
                reader.finish(null, "not a web page")
                return
            }
            reader.view.loadUrl(url)
            reader.handler.postDelayed(PageExtractTask(reader, job, 1), 3000)
        } else if (kind == 1) {
            // Identity check: once finish has cleared the job or a new kind 0 step has replaced
            // it, a late timer for the old job does nothing.
            if (reader.pendingJob !== job) return
            val earlyError = reader.pendingError
            if (earlyError != null) {
                reader.finish(null, earlyError)
                return
            }
            // The script prefers article, main or role=main text only when it is over 1500
            // characters, so an 800-character article falls back to the whole body. Text is capped
            // at 60000 characters, and the date keeps its first 10 characters.
            val js = "(function(){var m=function(k){var e=document.querySelector('meta[property=\"'+k+'\"],meta[name=\"'+k+'\"]');return e&&e.content?e.content:''};var b=document.body;if(!b)return JSON.stringify({text:'',title:document.title||''});var p=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]');var t=((p&&p.innerText&&p.innerText.length>1500)?p:b).innerText||'';return JSON.stringify({title:m('og:title')||document.title||'',site:m('og:site_name'),date:(m('article:published_time')||m('datePublished')||'').slice(0,10),text:t.slice(0,60000),url:location.href});})()"
            val cb = ScrapeResultCallback(reader, job)
            reader.view.evaluateJavascript(js, cb)
        } else {
            if (reader.pendingJob !== job) return
            val earlyError = reader.pendingError
            if (earlyError != null) {
                reader.finish(null, earlyError)
                return
            }
            val js = "(function(){var m=function(k){var e=document.querySelector('meta[property=\"'+k+'\"],meta[name=\"'+k+'\"]');return e&&e.content?e.content:''};var b=document.body;if(!b)return JSON.stringify({text:'',title:document.title||''});var p=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]');var t=((p&&p.innerText&&p.innerText.length>1500)?p:b).innerText||'';return JSON.stringify({title:m('og:title')||document.title||'',site:m('og:site_name'),date:(m('article:published_time')||m('datePublished')||'').slice(0,10),text:t.slice(0,60000),url:location.href});})()"
            val cb = ScrapeResultCallback(reader, job)
            reader.view.evaluateJavascript(js, cb)
        }
    }
}
