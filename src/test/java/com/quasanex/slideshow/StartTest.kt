package com.quasanex.slideshow

import app.web.ScriptResultCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun showsTheEnginePageWithTheKey() {
    val activity = startApp().get()
    val base = "http://127.0.0.1:${NodeRunner.port}"
    val url = shadowOf(activity.web).lastLoadedUrl
    assertEquals("$base/?app_key=${NodeRunner.appKey}", url)
    assertEquals("$base/?app_key=${NodeRunner.appKey}&next=bridge", shadowOf(activity.bridge).lastLoadedUrl)
    val page = URL(url).openStream().bufferedReader().readText()
    assertTrue(page, page.contains("id=\"main\""))
    val stranger = URL("$base/?app_key=wrong").openConnection() as HttpURLConnection
    assertEquals(403, stranger.responseCode)
  }
}
