/*
 * Robolectric tests of the in-app browser against the running engine: adding a picture to a beat,
 * reading a page into a research, saving a picture, blocked hosts, picture type sniffing and
 * ImageFetcher's refusals. Each flow starts from the page's AppBrowser interface and builds the
 * browser from the intent it starts.
 */
package com.quasanex.slideshow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.WebView
import app.web.ImageFetcher
import app.web.JsBridge
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BrowserTest : AppTest() {
  /**
   * A PNG signature followed by 3000 filler bytes, 3004 in all, served as a data URL so the fetch
   * needs no network.
   */
  private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(3000) { it.toByte() }
  private val pngUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

  private lateinit var main: MainActivity
  private lateinit var started: Intent

  /** Opens the browser as the page does through AppBrowser, and returns it with the main screen. */
  private fun openBrowser(call: (JsBridge) -> Unit): BrowserActivity {
    main = startApp().get()
    call(shadowOf(main.web).getJavascriptInterface("AppBrowser") as JsBridge)
    // Idling runs what the call left queued on the main thread, so the started intent can be read.
    shadowOf(main.mainLooper).idle()
    // The intent is kept so that the browser's result can be handed back to the main screen later.
    started = shadowOf(main).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
  }

  /** Long-presses a picture and picks a choice of the picture menu. */
  private fun pickForPicture(browser: BrowserActivity, choice: Int) {
    // Makes the WebView report an image at the data URL for the long press.
    shadowOf(browser.webView).setHitTestResult(WebView.HitTestResult().apply { type = WebView.HitTestResult.IMAGE_TYPE; extra = pngUrl })
    shadowOf(browser.webView).onLongClickListener.onLongClick(browser.webView)
    // Menu choices by index: 0 opens, 1 saves and 2 adds to the beat, which is offered only with a
    // post path.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
  }

  @Test
  fun pictureAddedToTheBeatReachesTheEngine() {
    val browser = openBrowser { it.open("red boats", "/api/slideshows/0a1b2c3d4e/parts/2/pics/web?beat=5", 5) }
    assertTrue(shadowOf(browser.webView).lastLoadedUrl.endsWith("q=red%20boats"))
    pickForPicture(browser, 2)
    // The fetch runs off the main thread, so the looper is pumped until the browser finishes.
    waitFor { browser.isFinishing }
    assertEquals("Added to beat 5 and approved.", ShadowToast.getTextOfLatestToast())
    assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
    // 3004 bytes is the whole png array, so the picture arrived uncut.
    assertTrue(enginePage().contains("Part 2, beat 5: slideshows/0a1b2c3d4e/part-2-beat-5.png (3004 bytes)"))
    // Returning OK to the main screen makes it call onBrowserPicked in the page.
    shadowOf(main).receiveResult(started, Activity.RESULT_OK, null)
    shadowOf(main.mainLooper).idle()
    assertEquals("window.onBrowserPicked && window.onBrowserPicked()", shadowOf(main.web).lastEvaluatedJavascript)
  }

  @Test
  fun pageReadInUrlModeEndsInTheResearch() {
    // A URL and a research post put the browser in URL mode, with the Read button shown.
    val browser = openBrowser { it.openPage("https://example.org/story", "/api/research/0b1c2d3e4f/page") }
    assertEquals("https://example.org/story", shadowOf(browser.webView).lastLoadedUrl)
    browser.findViewById<View>(R.id.read).performClick()
    // The text is 40 copies of an 18-character sentence, 720 characters, and the listing below
    // expects 719.
    val page = JSONObject().put("url", "https://example.org/story").put("title", "A story").put("site", "Example")
      .put("date", "2026-12-01").put("text", "Once upon a time. ".repeat(40))
    // The WebView hands the script's JSON text over JSON-encoded.
    shadowOf(browser.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(page.toString()))
    waitFor { browser.isFinishing }
    assertEquals("Page added. Press \"Add them to the research\" when you have them all.", ShadowToast.getTextOfLatestToast())
    assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
    assertTrue(enginePage().contains("A story</a> Example 2026-12-01: 719 characters"))
  }

  @Test
  fun saveToDeviceWritesThroughMediaSaver() {
    // An empty post path leaves the menu with two choices, which are checked after saving is
    // picked.
    val browser = openBrowser { it.open("boats", "", 0) }
    pickForPicture(browser, 1)
    assertEquals(listOf("Open the picture", "Save to device"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
    waitFor { ShadowToast.getTextOfLatestToast() != null }
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(Regex("Saved to Pictures/EStudio/estudio-web-\\d+\\.png")))
    // The last MediaStore insert carries the folder and the sniffed PNG type.
    val values = shadowOf(browser.contentResolver).insertStatements.last().contentValues
    assertEquals("Pictures/EStudio", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
  }

  @Test
  fun blockedHostsAndPictureTypes() {
    // Loopback, private, unspecified, link-local and unique local addresses in IPv4 and IPv6 are
    // blocked, as are an IPv4-mapped loopback and .local and .localhost names.
    for (url in listOf("http://localhost:8080/", "http://127.0.0.1/", "http://10.1.2.3/", "http://172.16.0.1/",
        "http://192.168.1.1/", "http://169.254.1.1/", "http://0.0.0.0/", "http://[::1]/", "http://[fe80::1]/",
        "http://[fd00::2]/", "http://[::ffff:7f00:1]/", "http://printer.local/", "http://app.localhost/")) {
      assertTrue(url, BrowserActivity.isBlocked(Uri.parse(url)))
    }
    // A public name, an address just past the private 172 block, a public address, an IPv6
    // documentation address and a hostless data URL all pass.
    for (url in listOf("https://example.org/", "http://172.32.0.1/", "http://8.8.8.8/", "http://[2001:db8::1]/", "data:image/png;base64,AA")) {
      assertFalse(url, BrowserActivity.isBlocked(Uri.parse(url)))
    }
    val browser = Robolectric.buildActivity(BrowserActivity::class.java).get()
    fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    // JPEG needs three marker bytes, so the two-byte head at the end gives null.
    assertEquals("image/jpeg", browser.sniffMimeType(bytes(0xFF, 0xD8, 0xFF, 0xE0)))
    assertEquals("image/png", browser.sniffMimeType(png))
    assertEquals("image/gif", browser.sniffMimeType("GIF89a".toByteArray()))
    // WebP needs RIFF first and WEBP at offset 8, so RIFF with WAVE there gives null.
    assertEquals("image/webp", browser.sniffMimeType("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()))
    assertNull(browser.sniffMimeType("RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray()))
    assertNull(browser.sniffMimeType(bytes(0xFF, 0xD8)))
  }

  @Test
  fun imageFetcherRefusals() {
    val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    // As on a device, bytes that are no picture decode to nothing.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    // Declares a 16,000,000-byte body and closes at once. That exceeds 15 MB counted either as
    // 15,000,000 bytes or as 15 × 1,048,576 = 15,728,640 bytes.
    val big = HttpServer.create(InetSocketAddress(0), 0)
    big.createContext("/") { it.sendResponseHeaders(200, 16_000_000); it.close() }
    big.start()
    try {
      // 3000 letters typed as text/html: a page, not a picture.
      val page = "data:text/html;base64," + Base64.encodeToString(ByteArray(3000) { 'a'.code.toByte() }, Base64.NO_WRAP)
      val host = InetAddress.getLocalHost().hostName
      // Each URL must end in its own toast; reaching the callback throws with the URL.
      for ((url, refusal) in listOf(
        "http://127.0.0.1:${NodeRunner.port}/a.png" to "This picture cannot be read (http).",
        page to "That is not a picture (the site sent a page instead): open the picture first.",
        "http://$host:${big.address.port}/big.jpg" to "That picture is over 15 MB.")) {
        ImageFetcher(browser, url, "test", "", { _, _ -> throw AssertionError(url) }).run()
        // The toast shows only after the main looper is idled.
        shadowOf(browser.mainLooper).idle()
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
      }
    } finally {
      big.stop(0)
    }
  }
}
