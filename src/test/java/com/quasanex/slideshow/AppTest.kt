package com.quasanex.slideshow

import android.os.Looper
import app.web.PageReader
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.time.Duration

/** Starts the app as the launcher does, one at a time: the reader of a live one takes engine jobs. */
abstract class AppTest {
  private val apps = mutableListOf<ActivityController<MainActivity>>()

  fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).create().start().resume().also { apps.add(it) }

  /** Launches the app and waits until `web` loads the engine's page. */
  fun startApp(): ActivityController<MainActivity> =
    launch().also { app -> waitFor { shadowOf(app.get().web).lastLoadedUrl != null } }

  @After
  fun closeApps() {
    apps.forEach { it.pause().stop().destroy() }
  }

  /** Runs the main looper with a clock that follows the wall clock until [done] holds. */
  fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(50)
    }
  }

  /** A JSON call to the engine stand-in, as the app makes them. */
  fun engine(path: String, body: JSONObject? = null) = PageReader.request(path, body?.toString())

  /** The engine's page, which lists what it keeps. */
  fun enginePage() = URL("http://127.0.0.1:${NodeRunner.port}/?app_key=${NodeRunner.appKey}").readText()
}
