/*
 * Exercises PageReader, which loads a URL queued on the engine into its own WebView, scrapes it by
 * evaluating script and reports the page back to its research. Tests either let the reader's
 * worker take jobs or stop the worker and run PageExtractTask by hand on jobs pulled from
 * /api/reader/next. answer() replies to each scrape, and the test reads the result off the
 * engine's page.
 */
package com.quasanex.slideshow

import android.webkit.ValueCallback
import app.web.PageExtractTask
import app.web.PageReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageReaderTest : AppTest() {
  private val story = JSONObject().put("url", "https://example.org/news").put("title", "News of the day")
    .put("site", "Example").put("date", "2026-12-02").put("text", "Plenty happened today. ".repeat(30))

  /**
   * The callback answered last, kept so that answer() never answers the same scrape twice.
   */
  private var scrape: ValueCallback<String>? = null

  /** Waits for the reader's next scrape and answers it as the WebView would, JSON-encoded. */
  private fun answer(reader: PageReader, page: JSONObject) {
    // Compared by identity, since each new evaluation hands over a new callback object.
    waitFor { shadowOf(reader.view).lastEvaluatedJavascriptCallback.let { it != null && it !== scrape } }
    scrape = shadowOf(reader.view).lastEvaluatedJavascriptCallback
    // quote turns the JSON into a JavaScript string literal, the shape evaluateJavascript returns
    // for a string result.
    scrape!!.onReceiveValue(JSONObject.quote(page.toString()))
  }

  /** Stops the reader's worker, so that the test hands it the engine's jobs itself. */
  private fun readerWithoutWorker(): PageReader {
    val reader = startApp().get().pageReader!!
    // Set before any job is queued, so the worker leaves the queued jobs alone; the 1.5 s sleep is
    // a fixed wait, not a signal.
    reader.busy = true
    Thread.sleep(1500)
    return reader
  }

  private fun job(research: String, url: String): JSONObject {
    engine("/api/research/$research/read", JSONObject().put("url", url))
    // Pulls the job that was just queued, as the worker would.
    return JSONObject(engine("/api/reader/next").second)
  }

  @Test
  fun engineJobEndsAsAPageOfItsResearch() {
    val reader = startApp().get().pageReader!!
    assertEquals(200, engine("/api/research/0c1d2e3f4a/read", JSONObject().put("url", "https://example.org/news")).first)
    waitFor { shadowOf(reader.view).lastLoadedUrl == "https://example.org/news" }
    // While the job runs, the engine reports busy with the reader's label.
    assertEquals("{\"busy\":true,\"label\":\"Reading 1 page\"}", engine("/api/app/busy").second)
    // Read again until the text stops changing.
    answer(reader, story)
    answer(reader, story)
    // The text is 23 characters repeated 30 times, 690 in all; the expected 689 fits the trailing
    // space being trimmed.
    waitFor { enginePage().contains("News of the day</a> Example 2026-12-02: 689 characters") }
    assertEquals("{\"busy\":false,\"label\":\"\"}", engine("/api/app/busy").second)
  }

  @Test
  fun nonWebAndBlockedUrlsAreNotWebPages() {
    val reader = readerWithoutWorker()
    // The engine accepts the https URL; the job is then rewritten to ftp, so the task sees a
    // non-web scheme.
    PageExtractTask(reader, job("0d1e2f3a4b", "https://example.org/a").put("url", "ftp://example.org/a"), 0).run()
    PageExtractTask(reader, job("0d1e2f3a4b", "http://192.168.1.1/admin"), 0).run()
    waitFor { enginePage().contains("https://example.org/a: not a web page</li><li>http://192.168.1.1/admin: not a web page") }
    // Neither URL was loaded, because both were refused before reaching the WebView.
    assertNull(shadowOf(reader.view).lastLoadedUrl)
  }

  @Test
  fun botChecksAndGrowingTextArePolledUntilTheLimit() {
    val reader = readerWithoutWorker()
    PageExtractTask(reader, job("0e1f2a3b4c", "https://example.org/guarded"), 0).run()
    val check = JSONObject().put("title", "Just a moment...").put("text", "Checking your browser. ".repeat(40))
    answer(reader, check)
    answer(reader, check)
    // Moving the start time back 15 s passes the reader's limit without waiting, so the third
    // answer ends the polling.
    reader.startedAt -= 15_000
    answer(reader, check)
    waitFor { enginePage().contains("https://example.org/guarded: stuck on a bot check") }

    PageExtractTask(reader, job("0e1f2a3b4c", "https://example.org/live"), 0).run()
    // put changes story itself, so each answer sends longer text, like a page that is still
    // growing.
    answer(reader, story.put("text", "a".repeat(500)))
    answer(reader, story.put("text", "a".repeat(600)))
    reader.startedAt -= 15_000
    answer(reader, story.put("text", "a".repeat(700)))
    // At the limit, the last text read, 700 characters, is the one kept.
    waitFor { enginePage().contains("News of the day</a> Example 2026-12-02: 700 characters") }
  }
}
