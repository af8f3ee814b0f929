/*
 * Maps a button kind to a browser-screen action; the last kind runs a script that reads the page
 * and passes its JSON result to ScriptResultCallback kind 0.
 */
package app.web

import android.view.View
import com.quasanex.slideshow.BrowserActivity

/** Button clicks of the browser screen: back, [BrowserActivity.submitQuery], close, and reading the page. */
class ClickAction(val browser: BrowserActivity, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // Reading the page is skipped while fetchingPicture is set.
        when (kind) {
            0 -> { if (browser.webView.canGoBack()) browser.webView.goBack() }
            1 -> browser.submitQuery()
            2 -> browser.finish()
            else -> { if (!browser.fetchingPicture) browser.webView.evaluateJavascript(PAGE_READER_SCRIPT,
                ScriptResultCallback(browser, 0)) }
        }
    }

    private companion object {
        /**
         * Uses an article, main or role=main element when its text is over 1,500 characters, else
         * the body. Cuts the text to 60,000 characters, keeps ten characters of the date and
         * returns all as a JSON string.
         */
        const val PAGE_READER_SCRIPT =
            "(function(){var m=function(k){var e=document.querySelector('meta[property=\"'+k+'\"]," +
                "meta[name=\"'+k+'\"]');return e&&e.content?e.content:''};var b=document.body;" +
                "if(!b)return JSON.stringify({text:'',title:document.title||''});" +
                "var p=document.querySelector('article')||document.querySelector('main')||" +
                "document.querySelector('[role=main]');var t=((p&&p.innerText&&p.innerText.length>1500)" +
                "?p:b).innerText||'';return JSON.stringify({title:m('og:title')||document.title||''," +
                "site:m('og:site_name'),date:(m('article:published_time')||m('datePublished')||'').slice(0,10)," +
                "text:t.slice(0,60000),url:location.href});})()"
    }
}
