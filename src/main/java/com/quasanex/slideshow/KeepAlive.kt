package com.quasanex.slideshow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The foreground service that keeps the process, and with it the slideshow engine, alive while
 * the app is in the background.
 */
class KeepAlive : Service() {

  companion object {
    // Set by MainActivity while it is started.
    @Volatile var appInForeground = false
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(
      NotificationChannel("engine", "Slideshow engine", NotificationManager.IMPORTANCE_LOW)
    )
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )
    val notif = Notification.Builder(this, "engine")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("EStudio is running")
      .setContentText("The slideshow engine keeps working in the background.")
      .setContentIntent(open)
      .setOngoing(true)
      .build()
    // A service started with startForegroundService must post its notification this way.
    startForeground(1, notif)
    return START_STICKY
  }
}
