package com.quasanex.slideshow

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity

import app.web.BrowserChromeClient
import app.web.BrowserWebViewClient
import app.web.ClickAction
import app.web.DownloadStartListener
import app.web.ImageFetcher
import app.web.ImageLongClickListener
import app.web.IntentExtraSupplier
import app.web.OptionClickListener
import app.web.ScriptResultCallback
import app.web.SearchActionListener
import app.web.TouchPositionListener

import java.net.Inet6Address
import java.net.InetAddress

/**
 * The in-app browser. With a "url" extra it shows that page to be read into the research at
 * "post"; otherwise it searches pictures for the "query" extra, to be added to beat "beat".
 */
class BrowserActivity : ComponentActivity() {

  companion object {
    /**
     * True for hosts of this device and its local network (localhost, loopback, private and
     * link-local addresses, .local names), decided from the URL alone, so browsed pages never
     * reach the engine on 127.0.0.1.
     */
    fun isBlocked(uri: Uri): Boolean {
      val host = uri.host?.lowercase()?.removeSuffix(".") ?: return false
      if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
      // Only hosts written as addresses are read: names are not looked up.
      if (':' !in host && !host.matches(Regex("[0-9.]+"))) return false
      val ip = try {
        InetAddress.getByName(if (':' in host && !host.startsWith("[")) "[$host]" else host)
      } catch (e: Exception) {
        return false
      }
      // Unique local IPv6 addresses (fc00::/7) are this network's too.
      return ip.isAnyLocalAddress || ip.isLoopbackAddress || ip.isLinkLocalAddress || ip.isSiteLocalAddress ||
        (ip is Inet6Address && (ip.address[0].toInt() and 0xfe) == 0xfc)
    }
  }

  lateinit var webView: WebView
  lateinit var progressBar: ProgressBar
  val mainHandler = Handler(Looper.getMainLooper())
  // The page shown now, sent as referer and as the picture's page.
  var pageUrl = ""
  // Where the last touch began, for finding the picture under a long press.
  @JvmField var touchX = 0f
  @JvmField var touchY = 0f
  // Set while a picture is fetched or a page is sent.
  @JvmField var fetchingPicture = false
  val startUrl = lazy(IntentExtraSupplier(this, 0))
  val beatNumber by lazy(IntentExtraSupplier(this, 1))
  val nodePath by lazy(IntentExtraSupplier(this, 2))
  val urlMode: Boolean get() = startUrl.value != null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_browser)
    webView = findViewById(R.id.web)
    progressBar = findViewById(R.id.progress)
    val query = findViewById<EditText>(R.id.query)
    query.setOnEditorActionListener(SearchActionListener(this))
    findViewById<View>(R.id.back).setOnClickListener(ClickAction(this, 0))
    findViewById<View>(R.id.search).setOnClickListener(ClickAction(this, 1))
    findViewById<View>(R.id.close).setOnClickListener(ClickAction(this, 2))
    val read = findViewById<View>(R.id.read)
    read.setOnClickListener(ClickAction(this, 3))
    read.visibility = if (urlMode) View.VISIBLE else View.GONE
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = BrowserWebViewClient(0, this)
    webView.webChromeClient = BrowserChromeClient(this, 0)
    webView.setOnLongClickListener(ImageLongClickListener(this))
    webView.setOnTouchListener(TouchPositionListener(this))
    webView.setDownloadListener(DownloadStartListener(this))
    if (urlMode) {
      webView.loadUrl(startUrl.value as String)
    } else {
      query.setText(intent.getStringExtra("query"))
      submitQuery()
    }
  }

  fun showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
  }

  /** Searches pictures for the text in the search field. */
  fun submitQuery() {
    val query = findViewById<EditText>(R.id.query).text.toString().trim()
    if (query.isEmpty()) return
    webView.loadUrl("https://duckduckgo.com/?ia=images&iax=images&q=" + Uri.encode(query))
  }

  /** The picture menu for url; its choices go to [OptionClickListener]. */
  fun showImageMenu(url: String) {
    // Without a post (nodePath) there is no beat to add the picture to.
    val options = if (nodePath == "") arrayOf("Open the picture", "Save to device")
    else arrayOf("Open the picture", "Save to device", "Add it to beat $beatNumber")
    AlertDialog.Builder(this)
      .setItems(options, OptionClickListener(options, url, this))
      .show()
  }

  /** Asks the page for the picture under the last touch; the answer goes to [ScriptResultCallback] kind 1. */
  fun findImageAtTouch() {
    // The touch is in view pixels, the page works in CSS pixels.
    val density = resources.displayMetrics.density
    webView.evaluateJavascript(
      "(function(){var e=document.elementFromPoint(${touchX / density},${touchY / density});" +
        "var i=e&&(e.closest('img')||e.querySelector('img'));return i?(i.currentSrc||i.src):null})()",
      ScriptResultCallback(this, 1)
    )
  }

  /** Fetches the picture at url off the main thread; [callback] gets its bytes and type. */
  fun fetchPicture(url: String, callback: (ByteArray, String) -> Unit) {
    fetchingPicture = true
    progressBar.isIndeterminate = true
    Thread(ImageFetcher(this, url, webView.settings.userAgentString, pageUrl, callback)).start()
  }

  /** The picture type told by the first bytes: JPEG, PNG, GIF or WebP, else null. */
  fun sniffMimeType(bytes: ByteArray): String? {
    fun starts(vararg head: Int, at: Int = 0) =
      bytes.size >= at + head.size && head.indices.all { bytes[at + it] == head[it].toByte() }
    return when {
      starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
      starts(0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
      starts('G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
      starts('R'.code, 'I'.code, 'F'.code, 'F'.code) && starts('W'.code, 'E'.code, 'B'.code, 'P'.code, at = 8) -> "image/webp"
      else -> null
    }
  }
}
