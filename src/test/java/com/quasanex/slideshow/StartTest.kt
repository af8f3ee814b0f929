/*
 * Checks startup: the activity loads the engine's page, with its key, into both WebViews, starts
 * the KeepAlive service, reports an engine that exited, and restores or reloads the page after a
 * renderer crash or an empty resume. The engine's port and key come from NodeRunner, and the test
 * that changes them puts them back in finally.
 */
package com.quasanex.slideshow

import android.view.View
import android.webkit.RenderProcessGoneDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
  /**
   * A getter, so a changed NodeRunner.port is read again each time.
   */
  private val base get() = "http://127.0.0.1:${NodeRunner.port}/?app_key=${NodeRunner.appKey}"

  @Test
  fun showsTheEnginePageWithTheKeyAndKeepsAlive() {
    val activity = startApp().get()
    // The status text is hidden once the page is up.
    assertEquals(View.GONE, activity.statusText.visibility)
    assertEquals(base, shadowOf(activity.web).lastLoadedUrl)
    assertEquals("$base&next=bridge", shadowOf(activity.bridge).lastLoadedUrl)
    assertTrue(enginePage().contains("<div id=\"main\"><h2>Slideshows</h2>"))
    // A wrong app_key is refused with 403, so only loads carrying the key reach the engine.
    val stranger = URL("http://127.0.0.1:${NodeRunner.port}/?app_key=x").openConnection() as HttpURLConnection
    assertEquals(403, stranger.responseCode)

    assertTrue(KeepAlive.appInForeground)
    // KeepAlive was started as a service; building it from that intent shows that it posts a
    // foreground notification.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(KeepAlive::class.java, intent).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun nodeExitCodeReachesTheStatus() {
    val activity = startApp().get()
    val port = NodeRunner.port
    try {
      // A second engine on the port in use exits with its code; the app then polls a closed port.
      NodeRunner.runNode(NodeRunner.extractProject(activity), arrayOf("HOST=127.0.0.1", "PORT=$port", "DATA_DIR=${activity.cacheDir}"))
      // A port taken from a socket that is closed at once has no listener, so the new launch keeps
      // failing to connect and shows the exit code instead.
      NodeRunner.port = ServerSocket(0).use { it.localPort }
      val again = launch().get()
      waitFor { again.statusText.text.startsWith("The slideshow engine stopped") }
      assertEquals("The slideshow engine stopped (code 1). Close the app and open it again.", again.statusText.text.toString())
    } finally {
      // Restores the shared port and clears the code so that later tests start with a live engine.
      NodeRunner.port = port
      NodeRunner.exitCode = null
    }
  }

  @Test
  fun routeComesBackAfterADeadRenderer() {
    val controller = startApp()
    val activity = controller.get()
    // Records a route in history so it can be restored after the crash.
    activity.web.webViewClient.doUpdateVisitedHistory(activity.web, "$base#/slideshow/0a1b2c3d4e", false)
    activity.web.webViewClient.onRenderProcessGone(activity.web, object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    })
    // A crashed renderer replaces the activity with a new one, which loads the engine URL with the
    // saved route.
    waitFor { controller.get() !== activity }
    waitFor { shadowOf(controller.get().web).lastLoadedUrl != null }
    assertEquals("$base#/slideshow/0a1b2c3d4e", shadowOf(controller.get().web).lastLoadedUrl)
  }

  @Test
  fun emptyPageOnResumeWaitsForTheEngineAgain() {
    val controller = startApp()
    val activity = controller.get()
    activity.web.webViewClient.onPageFinished(activity.web, base)
    // Resume evaluates a check in the page; answering "false" after a blank load clears loaded and
    // reloads the base URL.
    controller.pause().resume()
    val check = shadowOf(activity.web).lastEvaluatedJavascriptCallback
    activity.web.loadUrl("about:blank")
    check.onReceiveValue("false")
    assertFalse(activity.loaded)
    waitFor { shadowOf(activity.web).lastLoadedUrl == base }
  }
}
