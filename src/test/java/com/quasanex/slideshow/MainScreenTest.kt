/*
 * Drives MainActivity's WebView hooks and JavaScript bridges under Robolectric and checks what the
 * user and the page end up seeing. Each test starts the app and its engine through AppTest's
 * startApp, calls a client callback or a bridge method directly, and reads the outcome from
 * shadows: started intents, dialogs, toasts, shared preferences and the last script evaluated in
 * the page. Asynchronous outcomes are awaited with waitFor, and dialog clicks are followed by
 * idling the main looper so that posted work runs. Tests that give the engine or the WebView
 * factory extra state undo it in a finally block.
 */
package com.quasanex.slideshow

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Base64
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import app.web.EditorBridge
import app.web.GoogleSignInBridge
import app.web.GoogleSignInCallback
import app.web.MediaSaver
import app.web.SettingsBridge
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
  /**
   * A minimal main-frame GET request with a user gesture and no headers; the tests vary only its
   * URL.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Returns the object the activity registered on `web` under that JavaScript name; callers cast
   * it to the bridge class they expect, so a wrong name fails at the cast.
   */
  private fun MainActivity.bridge(name: String) = shadowOf(web).getJavascriptInterface(name)

  /**
   * Throws at the cast if no dialog has been shown yet, so callers first make sure one exists.
   */
  private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

  @Test
  fun backGoesBackOrAsksToExitWithTheEnginesLabel() {
    val activity = startApp().get()
    shadowOf(activity.web).setCanGoBack(true)
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(activity.web).goBackInvocations)

    // Queues a read on the engine so the exit dialog has running work to name; the response
    // carries the job id needed to close the job afterwards.
    val job = JSONObject(engine("/api/research/0f1a2b3c4d/read", JSONObject().put("url", "https://example.org/long")).second)
    try {
      shadowOf(activity.web).setCanGoBack(false)
      activity.onBackPressedDispatcher.onBackPressed()
      // The dialog shows up asynchronously, so the test waits for it rather than asserting at
      // once.
      waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
      assertEquals("Reading 1 page: it continues in the background.", shadowOf(latestDialog()).message)
      latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
      // Running the looper lets the work posted by the click finish the activity.
      shadowOf(activity.mainLooper).idle()
      assertTrue(activity.isFinishing)
    } finally {
      // Reports the job as failed so the engine's queue is empty again for the next test, even
      // when an assertion above failed.
      engine("/api/reader/done", JSONObject().put("id", job.getInt("id")).put("ok", false).put("error", "closed"))
    }
  }

  @Test
  fun outsideLinksLeaveAndLocalOnesStay() {
    val activity = startApp().get()
    val client = activity.web.webViewClient
    // A URL on the engine's own port returns false, so the WebView loads it itself and no activity
    // starts.
    assertFalse(client.shouldOverrideUrlLoading(activity.web, request("http://127.0.0.1:${NodeRunner.port}/#/research")))
    assertNull(shadowOf(activity).nextStartedActivity)
    // Any other web URL goes to the system as ACTION_VIEW, and true keeps the WebView from loading
    // it.
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/help")))
    val view = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("https://example.org/help", view.dataString)
    // From here Robolectric throws when no activity can take an intent; the unknown scheme must
    // still return true, so the client has to absorb that failure.
    shadowOf(activity.application).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("nosuchapp://open/help")))
  }

  @Test
  fun confirmIsAnsweredOnOkAndOnCancel() {
    val activity = startApp().get()
    val answers = mutableListOf<Boolean>()
    val chrome = shadowOf(activity.web).webChromeClient
    // Returning true means the app shows its own dialog; the JsResult callback records the answer,
    // true after the positive button.
    assertTrue(chrome.onJsConfirm(activity.web, "", "Delete it?", JsResult { answers.add(it.result) }))
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(activity.mainLooper).idle()
    assertEquals(listOf(true), answers)
    val second = JsResult { answers.add(it.result) }
    chrome.onJsConfirm(activity.web, "", "Delete it?", second)
    // Back or a touch outside cancels the dialog.
    shadowOf(latestDialog()).onCancelListener.onCancel(latestDialog())
    // A cancelled dialog answers the page by cancelling the JsResult instead of leaving it
    // unanswered.
    assertTrue(shadowOf(second).wasCancelled())
  }

  @Test
  fun chooserIsAnsweredOnCancel() {
    val activity = startApp().get()
    val chosen = mutableListOf<Array<Uri>?>()
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
    // Returning true takes over the chooser; the activity then launches the params' intent for a
    // result.
    assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, { chosen.add(it) }, params))
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    // Robolectric has no WebView provider: this one parses the chooser's result as Chromium's does.
    val loader = WebViewFactoryProvider::class.java.classLoader
    // Answers FileChooserParams.parseResult: the args are the result code and the returned intent,
    // and only RESULT_OK yields the intent's single Uri.
    val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
      if (args[0] == Activity.RESULT_OK) arrayOf((args[1] as Intent).data) else null
    }
    val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
    // Every method of the fake provider returns the statics object, which covers getStatics;
    // reflection writes the private static field.
    provider.set(null, Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
    try {
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
    } finally {
      // Clearing the field keeps the fake provider from reaching later tests in the same process.
      provider.set(null, null)
    }
    // A cancelled chooser still answers the callback exactly once, with null, and drops it so
    // another chooser can open.
    assertEquals(listOf<Array<Uri>?>(null), chosen)
    assertNull(activity.filePathCallback)
  }

  @Test
  fun downloadsEndInASavedFileOrTheReason() {
    val activity = startApp().get()
    // Port 0 picks a free port; only /clip.mp4 is served, so any other path gets the server's 404.
    val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    files.createContext("/clip.mp4") { it.sendResponseHeaders(200, 4); it.responseBody.write("clip".toByteArray()); it.close() }
    files.start()
    try {
      val downloads = shadowOf(activity.web).downloadListener
      // A blob URL can't be fetched outside the page, so the listener injects a script that reads
      // the blob and calls AppSaver.saveBase64.
      downloads.onDownloadStart("blob:http://127.0.0.1/1234", "", "", "text/plain", 5)
      assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("AppSaver.saveBase64("))
      // The page's script hands the blob over as base64.
      (activity.bridge("AppSaver") as MediaSaver).saveBase64("notes.txt", "text/plain", Base64.encodeToString("notes".toByteArray(), 0))
      // The MIME type picks the folder: text/plain lands in Download/EStudio, while the video
      // below lands in Movies/EStudio.
      waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Download/EStudio/notes.txt" }
      downloads.onDownloadStart("http://127.0.0.1:${files.address.port}/clip.mp4", "", "", "video/mp4", 4)
      waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Movies/EStudio/clip.mp4" }
      // gone.mp4 isn't served, so the fetch fails and the toast names the URL that could not be
      // saved.
      downloads.onDownloadStart("http://127.0.0.1:${files.address.port}/gone.mp4", "", "", "video/mp4", 4)
      waitFor { ShadowToast.getTextOfLatestToast() == "Could not save: http://127.0.0.1:${files.address.port}/gone.mp4" }
    } finally {
      files.stop(0)
    }
  }

  @Test
  fun notificationsAreAskedTwiceThenTheirSettingsOpen() {
    val activity = startApp().get()
    val perms = activity.bridge("AppPerms") as SettingsBridge
    // Each of the first two asks counts in the "app" preferences under notifAsks; the assertion
    // reads only the last permission request.
    perms.askNotifications()
    perms.askNotifications()
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    assertEquals(2, activity.getSharedPreferences("app", 0).getInt("notifAsks", 0))
    assertTrue(perms.state().endsWith("\"asked\":true}"))
    // Clears started activities so that the settings screen below is the only one left to find.
    shadowOf(activity).clearNextStartedActivities()
    // After two asks the counter stays at 2, and the app opens its notification settings instead,
    // as exactly one activity.
    perms.askNotifications()
    assertEquals(2, activity.getSharedPreferences("app", 0).getInt("notifAsks", 0))
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun stateTellsPermissionsAndMarks() {
    val activity = startApp().get()
    val perms = activity.bridge("AppPerms") as SettingsBridge
    // state() is compared as a literal string, so its key order and spacing are part of the
    // contract.
    assertEquals("{\"notifications\":false,\"battery\":false,\"xiaomi\":false,\"asked\":false}", perms.state())
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Granting the permission and exempting the app from battery optimisation flips the first two
    // flags; the others stay false.
    shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
    assertEquals("{\"notifications\":true,\"battery\":true,\"xiaomi\":false,\"asked\":false}", perms.state())
    perms.setMark("tour", "done")
    assertEquals("done", perms.getMark("tour"))
    // An unset mark reads as the empty string, not null.
    assertEquals("", perms.getMark("other"))
  }

  @Test
  fun editorLocksLandscapeAndHidesTheBars() {
    val activity = startApp().get()
    val screen = activity.bridge("AppScreen") as EditorBridge
    // The insets controller records which bar types were last requested visible, and the masks
    // below test exactly that.
    val bars = activity.window.insetsController!!
    screen.editor(true)
    // Orientation is compared as the raw value the activity requests; turning the editor off must
    // bring it back to -1.
    assertEquals(6, activity.requestedOrientation)
    // Zero in the system-bars mask means every system bar was asked to hide, and a swipe shows
    // them for a moment.
    assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
    screen.editor(false)
    assertEquals(-1, activity.requestedOrientation)
    assertEquals(WindowInsets.Type.systemBars(), bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
  }

  @Test
  fun signInEndsInOnGoogleToken() {
    val activity = startApp().get()
    val google = activity.bridge("AppGoogle") as GoogleSignInBridge
    // The credential manager in this runtime answers that no credential is available, so the page
    // receives the error.
    google.signIn("1234-abc.apps.googleusercontent.com")
    waitFor { shadowOf(activity.web).lastEvaluatedJavascript?.contains("onGoogleToken") == true }
    // `"" || null` turns an empty string into null in the page, so the page gets either a token or
    // an error, with the other null.
    assertEquals("window.onGoogleToken && window.onGoogleToken(\"\" || null, \"Google sign-in failed: No credential is available.\" || null)",
      shadowOf(activity.web).lastEvaluatedJavascript)

    val token = GoogleIdTokenCredential.Builder().setId("ann@example.org").setIdToken("id-token-1").build()
    // Handing a Google ID token credential straight to the callback checks the success path
    // without the credential manager.
    GoogleSignInCallback(google).onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, token.data)))
    assertEquals("window.onGoogleToken && window.onGoogleToken(\"id-token-1\" || null, \"\" || null)", shadowOf(activity.web).lastEvaluatedJavascript)
  }
}
