package com.quasanex.slideshow

import android.os.Looper
import app.web.PageReader
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper with a clock that follows the wall clock until [done] holds. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(50)
  }
}

/** Starts the app as the launcher does and waits until `web` loads the engine's page. */
fun startApp(): ActivityController<MainActivity> {
  val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
  waitFor { shadowOf(controller.get().web).lastLoadedUrl != null }
  return controller
}

/** A JSON call to the engine stand-in, as the app makes them. */
fun engine(path: String, body: JSONObject? = null) = PageReader.request(path, body?.toString())
