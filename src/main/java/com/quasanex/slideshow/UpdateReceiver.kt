/*
 * Handles PackageInstaller status broadcasts for a self-update. If user action is needed, it opens
 * the system confirmation intent. Otherwise it reports "done", "cancelled" or "failed" with a
 * message to UpdateBridge.current, if one is set.
 */
package com.quasanex.slideshow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import app.web.UpdateBridge

/**
 * Receives the installer's status for a self-update. Starts the system
 * confirmation screen when user action is needed; otherwise reports the
 * result to [UpdateBridge.current].
 */
class UpdateReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // If the extra is missing, the -999 default falls through to the "failed" branch.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirm = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      } else {
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
      }
      // NEW_TASK is required when starting an activity from a receiver context.
      confirm?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      return
    }
    // Without a listener, the result is dropped.
    val handler = UpdateBridge.current ?: return
    if (status == PackageInstaller.STATUS_SUCCESS) {
      handler("done", "")
    } else {
      val status = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "cancelled" else "failed"
      val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        ?: "The update was not installed."
      handler(status, message)
    }
  }
}
