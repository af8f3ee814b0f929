package com.quasanex.slideshow

import android.content.Context
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object NodeRunner {
  init {
    System.loadLibrary("node")
    System.loadLibrary("native-lib")
  }

  private external fun startNode(args: Array<String>, env: Array<String>): Int

  @Volatile var port: Int = 0
  @Volatile var exitCode: Int? = null
  /**
   * Not volatile: it is read and written only inside synchronized(NodeRunner).
   */
  var started = false

  // Passed to the server as APP_KEY; set when Node is started.
  @Volatile var appKey: String = ""

  /** True once the local server answers an HTTP request. */
  @JvmStatic
  fun isServerUp(): Boolean = try {
    val conn = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
    conn.connectTimeout = 500
    conn.readTimeout = 1000
    conn.instanceFollowRedirects = false
    // Any HTTP status counts as up, including errors and an unfollowed 3xx. Only connection
    // failures and timeouts return false.
    conn.responseCode
    conn.disconnect()
    true
  } catch (e: Exception) {
    false
  }

  /** Runs main.cjs on the calling thread and blocks until Node exits. */
  fun runNode(projectDir: File, env: Array<String>) {
    val code = startNode(
      arrayOf("node", File(projectDir, "main.cjs").absolutePath),
      env,
    )
    // Stays null while Node runs.
    exitCode = code
    Log.e("Slideshow", "node exited with $code")
  }

  /**
   * Copies nodejs-project out of the APK assets into filesDir. The stamp
   * tracks the APK's lastUpdateTime so a new build re-syncs.
   */
  fun extractProject(ctx: Context): File {
    val outDir = File(ctx.filesDir, "nodejs-project")
    val stamp = File(ctx.filesDir, "nodejs-project.stamp")
    val version = ctx.packageManager
      .getPackageInfo(ctx.packageName, 0).lastUpdateTime.toString()
    // The copy is skipped only when both exist and the stamp equals lastUpdateTime.
    if (outDir.exists() && stamp.exists() && stamp.readText() == version) return outDir
    // Clearing first keeps files dropped from the assets from lingering. The stamp is written
    // last, so an interrupted copy is redone next time.
    outDir.deleteRecursively()
    copyAssets(ctx, "nodejs-project", outDir)
    stamp.writeText(version)
    return outDir
  }

  private fun copyAssets(ctx: Context, srcPath: String, dest: File) {
    val children = ctx.assets.list(srcPath) ?: emptyArray()
    // An asset path with no children is copied as a single file.
    if (children.isEmpty()) {
      dest.parentFile?.mkdirs()
      ctx.assets.open(srcPath).use { input ->
        dest.outputStream().use { output -> input.copyTo(output, 8192) }
      }
    } else {
      dest.mkdirs()
      children.forEach { copyAssets(ctx, "$srcPath/$it", File(dest, it)) }
    }
  }
}
