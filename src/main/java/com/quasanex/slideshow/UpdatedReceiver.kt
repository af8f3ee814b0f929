/*
 * After this package is replaced, creates a high-importance "update" channel and posts a
 * notification that opens MainActivity. It then tries to bring MainActivity to the front directly,
 * ignoring any failure.
 */
package com.quasanex.slideshow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs after this package has been replaced by an update: posts a
 * notification that opens [MainActivity], then tries to start
 * [MainActivity] right away.
 */
class UpdatedReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // Ignores every other broadcast action.
    if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Creating an existing channel again does not create a duplicate.
    nm.createNotificationChannel(
      NotificationChannel("update", "App updates", NotificationManager.IMPORTANCE_HIGH)
    )
    val launch = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Immutable, because the launch intent never needs to be filled in by the receiver of the
    // notification.
    val pending = PendingIntent.getActivity(
      ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE
    )
    val version = try {
      ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (e: Exception) {
      ""
    }
    @Suppress("DEPRECATION")
    val notif = Notification.Builder(ctx, "update")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("EStudio updated" + (if (version.isNullOrEmpty()) "" else " to $version"))
      .setContentText("Tap to open it. Your slideshows and files are all there.")
      .setContentIntent(pending)
      .setAutoCancel(true)
      .build()
    // The fixed id 2 replaces any earlier update notification.
    nm.notify(2, notif)
    try {
      // CLEAR_TASK starts MainActivity in a fresh task; if the system refuses the start, only the
      // notification remains.
      ctx.startActivity(Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    } catch (e: Exception) {
    }
  }
}
