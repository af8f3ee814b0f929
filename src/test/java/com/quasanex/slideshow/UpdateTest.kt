/*
 * Tests the update flow between the page and the package installer. UpdateBridge checks the file
 * and the permission, copies the APK into an installer session and commits it, and UpdateReceiver
 * turns installer statuses into calls of window.onUpdateResult. told() collects those calls in
 * order by stepping the main looper. updater() must run first in each test, because it sets
 * activity.
 */
package com.quasanex.slideshow

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import app.web.UpdateBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
  /**
   * Set by updater(); told() and the assertions read it.
   */
  private lateinit var activity: MainActivity

  private fun updater(): UpdateBridge {
    activity = startApp().get()
    return shadowOf(activity.web).getJavascriptInterface("AppUpdater") as UpdateBridge
  }

  /** What the page has been told through window.onUpdateResult, one call at a time. */
  private fun told(until: String): List<String> {
    val seen = mutableListOf<String>()
    // Steps the main looper one task at a time and samples the last evaluated script after each
    // task: the shadow keeps only the last one, so running every task at once would lose the
    // messages in between.
    val looper = shadowOf(activity.mainLooper)
    val end = System.currentTimeMillis() + 20_000
    // Stops at the first message containing `until`; the same script twice in a row counts once.
    while (seen.lastOrNull()?.contains(until) != true) {
      // Fails after 20 s, listing what was seen so far.
      check(System.currentTimeMillis() < end) { "only told $seen" }
      if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
      val js = shadowOf(activity.web).lastEvaluatedJavascript
      if (js != null && js != seen.lastOrNull() && js.startsWith("window.onUpdateResult")) seen.add(js)
    }
    // Keeps just the arguments and the closing bracket, e.g. "failed", "The update file is
    // missing: press Update again.").
    return seen.map { it.substringAfter("window.onUpdateResult(") }
  }

  @Test
  fun missingOrOutsideFilesAreRefused() {
    val bridge = updater()
    val outside = File(activity.filesDir, "update.apk").apply { writeText("apk") }
    // A sibling directory whose path begins with the cache path, which a plain string-prefix check
    // would accept.
    val beside = File(activity.cacheDir.path + "-old", "update.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
    // The refused paths are a file that doesn't exist, one in filesDir, one reaching filesDir
    // through "..", and the sibling above; all get the same message.
    for (path in listOf(File(activity.cacheDir, "gone.apk").path, outside.path, activity.cacheDir.path + "/../files/update.apk", beside.path)) {
      bridge.install(path)
      assertEquals(listOf("\"failed\", \"The update file is missing: press Update again.\")"), told("failed"))
    }
  }

  @Test
  fun withoutPermissionTheSettingOpens() {
    val bridge = updater()
    // Without the right to install unknown apps, installing opens that setting and tells the page
    // to come back.
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    bridge.installWith(File(activity.cacheDir, "update.apk").apply { writeText("apk") }.path, true)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    assertEquals(listOf("\"permission\", \"Allow \\\"Install unknown apps\\\" for EStudio, come back, then press Install.\")"), told("permission"))
  }

  @Test
  fun installCopiesIntoASessionAndCommitsIt() {
    val bridge = updater()
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    // 2,500,000 bytes; the three steps match 1,048,576-byte chunks with truncated percentages:
    // 1,048,576 is 41.9%, twice that is 83.9%, then 100.
    val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(ByteArray(2_500_000)) }
    bridge.install(apk.path)
    // Robolectric's installer answers the commit at once with no status: UpdateReceiver reports that.
    assertEquals(listOf("\"copying\", \"41\")", "\"copying\", \"83\")", "\"copying\", \"100\")",
      "\"failed\", \"The update was not installed.\")", "\"installing\", \"\")"), told("installing"))
    // Exactly one session exists, and it is for this app's own package.
    assertEquals(activity.packageName, activity.packageManager.packageInstaller.allSessions.single().appPackageName)
  }

  @Test
  fun installerStatusesReachThePage() {
    updater()
    val receiver = UpdateReceiver()
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // Pending user action starts the installer's confirm intent taken from EXTRA_INTENT.
    receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
    assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    assertEquals(listOf("\"done\", \"\")"), told("done"))
    // An aborted install is reported as cancelled with the generic message, while a storage
    // failure passes on the installer's own message.
    receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
    assertEquals(listOf("\"cancelled\", \"The update was not installed.\")"), told("cancelled"))
    receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space"))
    assertEquals(listOf("\"failed\", \"Not enough space\")"), told("failed"))
  }

  @Test
  fun afterTheUpdateItNotifiesAndOpens() {
    updater()
    // The replaced-package broadcast must post notification 2 and reopen MainActivity.
    activity.application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.packageName))
    shadowOf(activity.mainLooper).idle()
    val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(2)
    assertEquals("EStudio updated to 1.35.4", shadowOf(notification).contentTitle)
    assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
  }
}
