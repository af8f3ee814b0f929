/*
 * Hosts two WebViews, wires the main one to several JavaScript interfaces and clients, and starts
 * the embedded Node server once per process. The server runs on a loopback port with a random key
 * and an environment built here, and a NodePollRunnable thread then waits for it to answer. The
 * hash route of the current page is kept in pendingUrl and route so it survives restarts and
 * reloads. onResume re-checks a loaded local page or reloads, while onStart and onStop toggle
 * KeepAlive's foreground flag.
 */
package com.quasanex.slideshow

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.BackCallback

import app.web.AppWebViewClient
import app.web.BrowserChromeClient
import app.web.BusyChecker
import app.web.DownloadHandler
import app.web.EditorBridge
import app.web.GoogleSignInBridge
import app.web.JsBridge
import app.web.MediaSaver
import app.web.NodePollRunnable
import app.web.PageReader
import app.web.PickerCallback
import app.web.ScriptResultCallback
import app.web.SettingsBridge
import app.web.UpdateBridge

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

class MainActivity : ComponentActivity() {

  companion object {
    const val REQUEST_CODE = 1

    /**
     * Keeps the current route, detaches and destroys [webView], then posts a
     * [BusyChecker] on the main thread.
     */
    fun destroyWebView(activity: MainActivity, webView: WebView) {
      // Read the route before destroying, since pendingUrl is the only source of the fragment at
      // this point.
      activity.route = extractRoute(activity.pendingUrl)
      (webView.parent as? ViewGroup)?.removeView(webView)
      // Detach from the parent first so the layout no longer holds a destroyed view.
      webView.destroy()
      // Posted rather than run directly, so BusyChecker runs after this call has returned.
      activity.mainHandler.post(BusyChecker(activity, 1))
    }

    /**
     * Returns the hash fragment of `pendingUrl`, prefixed with `#`, or null
     * if there is no non-empty hash fragment.
     */
    fun extractRoute(pendingUrl: String?): String? =
      pendingUrl?.substringAfter('#', "")?.takeIf { it.isNotEmpty() }?.let { "#$it" }
  }

  lateinit var web: WebView
  // Second WebView; its parent layout is handed to pageReader.
  lateinit var bridge: WebView
  /**
   * Nullable so onDestroy can drop it once its view is destroyed.
   */
  var pageReader: PageReader? = null
  lateinit var statusText: TextView
  var filePathCallback: ValueCallback<Array<Uri>>? = null

  // Its hash fragment is the route saved across restarts (see onSaveInstanceState).
  var pendingUrl: String? = null

  /**
   * Exposed as a plain field for Java callers.
   */
  @JvmField
  val mainHandler = Handler(Looper.getMainLooper())

  // When set, onResume checks that the loaded page still shows content.
  var loaded = false

  // Hash route restored from the saved state.
  var route: String? = null

  /**
   * Both launchers are registered as field initialisers, because the Activity Result API requires
   * registration before the activity is started; the second PickerCallback argument tells the two
   * apart.
   */
  val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PickerCallback(this, 0))
  val mediaPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PickerCallback(this, 1))

  /** Recomputes the route from the current URL and starts waiting for the server again. */
  fun reload() {
    route = extractRoute(pendingUrl ?: web.url)
    loaded = false
    // Polling runs on a new thread because it makes network calls, which are not allowed on the
    // main thread.
    Thread(NodePollRunnable(this, 0, 1)).start()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    web = findViewById(R.id.web)
    bridge = findViewById(R.id.bridge)
    statusText = findViewById(R.id.status)
    // The bridge view must already be laid out here, since its parent is cast to FrameLayout.
    pageReader = PageReader(this, bridge.parent as FrameLayout)

    val bridgeSettings = bridge.settings
    bridgeSettings.javaScriptEnabled = true
    bridgeSettings.domStorageEnabled = true
    bridgeSettings.allowFileAccess = false
    bridge.webViewClient = AppWebViewClient(this, 0)
    // Passing false keeps the important priority even when the view is not visible.
    bridge.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
    web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)

    val webSettings = web.settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    // Lets pages start media without a tap.
    webSettings.mediaPlaybackRequiresUserGesture = false
    webSettings.allowFileAccess = false

    // The same saver backs both the AppSaver interface and the download listener below.
    val saver = MediaSaver(applicationContext, PickerCallback(this, 2))
    web.addJavascriptInterface(saver, "AppSaver")
    web.addJavascriptInterface(GoogleSignInBridge(this, web), "AppGoogle")
    web.addJavascriptInterface(UpdateBridge(this, web), "AppUpdater")
    web.addJavascriptInterface(EditorBridge(this), "AppScreen")
    web.addJavascriptInterface(SettingsBridge(this), "AppPerms")
    web.addJavascriptInterface(JsBridge(this), "AppBrowser")
    web.setDownloadListener(DownloadHandler(this, saver))
    web.webViewClient = AppWebViewClient(this, 1)
    web.webChromeClient = BrowserChromeClient(this, 1)
    // Tied to this activity's lifecycle, so it is removed automatically on destroy.
    onBackPressedDispatcher.addCallback(this, BackCallback(this, 2))

    // Bar colours and icon contrast follow the night mode.
    val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
    // ARGB literals need toInt() because values with the top bit set overflow Int as literals.
    window.statusBarColor = if (dark) 0xFF1B2124.toInt() else 0xFFFFFFFF.toInt()
    window.navigationBarColor = window.statusBarColor
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = !dark
    insetsController.isAppearanceLightNavigationBars = !dark

    route = savedInstanceState?.getString("route")

    // Start the embedded Node server once per process.
    val ctx = applicationContext
    // Lock on NodeRunner and check the started flag, so a recreated activity never launches a
    // second server.
    synchronized(NodeRunner) {
      if (!NodeRunner.started) {
        NodeRunner.started = true
        val projectDir = NodeRunner.extractProject(ctx)
        val dataDir = File(ctx.filesDir, "data")
        dataDir.mkdirs()
        // Prefer the fixed loopback port; fall back to any free port.
        val port = try {
          // Binds only to probe the port, then closes the socket so Node can bind it; any failure
          // falls back to an OS-chosen port.
          ServerSocket(47321, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        } catch (e: Exception) {
          ServerSocket(0).use { it.localPort }
        }
        NodeRunner.port = port
        // 24 random bytes become a 48-character lowercase hex key.
        val keyBytes = ByteArray(24)
        SecureRandom().nextBytes(keyBytes)
        NodeRunner.appKey = keyBytes.joinToString("") { "%02x".format(it) }
        val env = arrayOf(
          "DATA_DIR=${dataDir.absolutePath}",
          "HOME=${dataDir.absolutePath}",
          "TMPDIR=${ctx.cacheDir.absolutePath}",
          "HOST=127.0.0.1",
          "PORT=${NodeRunner.port}",
          "APP_KEY=${NodeRunner.appKey}",
          "NODE_ENV=production",
          "API_URL=https://backend.example",
          "APP_VERSION=67",
          "APP_VERSION_NAME=1.35.4",
          "DEVICE_NAME=${Build.MANUFACTURER} ${Build.MODEL}",
          "DEVICE_ID=" + (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""),
          "NATIVE_DIR=${ctx.applicationInfo.nativeLibraryDir}",
          "FFMPEG_PATH=${ctx.applicationInfo.nativeLibraryDir}/libffmpeg.so",
          "WHISPER_BIN=${ctx.applicationInfo.nativeLibraryDir}/libwhisper.so",
          "ALIGN_BIN=${ctx.applicationInfo.nativeLibraryDir}/libmmsalign.so",
          // Leave two cores free, using between 2 and 6 threads.
          "WHISPER_THREADS=" + run {
            // 8 cores gives 6, then 6; 4 cores gives 2; 2 cores gives 0, raised to 2; 16 cores
            // gives 14, capped at 6.
            val bg = (Runtime.getRuntime().availableProcessors() - 2).coerceAtLeast(2)
            bg.coerceAtMost(6)
          },
        )
        // runNode blocks until Node exits, so it gets its own thread with a 16 MiB stack.
        Thread(null, Runnable { NodeRunner.runNode(projectDir, env) }, "node", 16L * 1024 * 1024).start()
      }
    }
    // Runs on every onCreate, including when the server was already started by an earlier
    // instance.
    Thread(NodePollRunnable(this, 0, 1)).start()
  }

  override fun onDestroy() {
    // The reader is marked busy and its queued callbacks are dropped before its view is destroyed,
    // so no pending work touches a dead view.
    pageReader?.let { reader ->
      reader.busy = true
      reader.handler.removeCallbacksAndMessages(null)
      try {
        (reader.view.parent as? ViewGroup)?.removeView(reader.view)
        reader.view.destroy()
      } catch (e: Throwable) {
      }
    }
    pageReader = null
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // Skips the check until a page has been loaded.
    if (!loaded) return
    val serverBase = "http://127.0.0.1:" + NodeRunner.port
    val url = web.url
    if (url != null && url.startsWith(serverBase)) {
      // Local page: check that it still shows content.
      web.evaluateJavascript(
        "!!(document.getElementById('main') && document.body.innerText.trim().length)",
        ScriptResultCallback(this, 2)
      )
      return
    }
    reload()
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    // The fragment of pendingUrl wins over the stored route.
    val saved = extractRoute(pendingUrl) ?: route
    if (saved != null) {
      out.putString("route", saved)
    }
  }

  override fun onStart() {
    super.onStart()
    // The flag is set before the service starts, so the service sees the app as foreground.
    KeepAlive.appInForeground = true
    val ctx = applicationContext
    try {
      // A failure to start the service is ignored.
      ctx.startForegroundService(Intent(ctx, KeepAlive::class.java))
    } catch (e: Exception) {
    }
  }

  override fun onStop() {
    // Cleared before super.onStop, so the flag is already false while the stop proceeds.
    KeepAlive.appInForeground = false
    super.onStop()
  }
}
