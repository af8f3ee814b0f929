/*
 * Runs the two steps of an app update. Mode 0 hands a path to UpdateBridge.installFile, which
 * checks it and starts a mode 1 task on a new thread. Mode 1 copies the file into a
 * PackageInstaller session and commits it. Progress and outcome go back through
 * bridge.notifyStatus as copying, installing or failed.
 */
package app.web

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.quasanex.slideshow.UpdateReceiver
import java.io.File

/** Mode 0 checks the update file and starts the install; mode 1 writes and commits the install session. */
class InstallTask private constructor(
    val mode: Int,
    val bridge: UpdateBridge,
    val userAction: Boolean,
    val payload: Any,
) : Runnable {

    constructor(bridge: UpdateBridge, path: String, userAction: Boolean) : this(0, bridge, userAction, path)

    constructor(bridge: UpdateBridge, userAction: Boolean, file: File) : this(1, bridge, userAction, file)

    override fun run() {
        if (mode == 0) {
            bridge.installFile(payload as String, userAction)
            return
        }
        val target = payload as File
        val activity = bridge.activity
        var id = -1
        try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                if (Build.VERSION.SDK_INT >= 31) {
                    setRequireUserAction(if (userAction) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            // id stays -1 until a session exists, so the catch block abandons only a real session.
            id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("slideshow.apk", 0, target.length()).use { output ->
                    target.inputStream().use { input ->
                        val buffer = ByteArray(1 shl 20)
                        var copied = 0L
                        var shown = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // copied grows only after a positive read, so an empty file never
                            // reaches this division by its length.
                            val percent = (copied * 100 / target.length()).toInt()
                            // Reports once per 5-point step: shown starts at -1 and -1/5 is 0, so
                            // 0 to 4 percent stay silent. After a jump to 12, shown is 12 and the
                            // next report comes at 15.
                            if (percent / 5 != shown / 5) {
                                shown = percent
                                bridge.notifyStatus("copying", percent.toString())
                            }
                        }
                    }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output)
                }
                // The session id as request code gives each session its own PendingIntent, and the
                // mutable flag lets the installer add its status extras to the broadcast.
                val receiver = PendingIntent.getBroadcast(
                    activity, id,
                    Intent(activity, UpdateReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(receiver.intentSender)
            }
            bridge.notifyStatus("installing", "")
        } catch (e: Exception) {
            // A session that was created but could not be written or committed is dropped with
            // its staged data.
            if (id >= 0) activity.packageManager.packageInstaller.abandonSession(id)
            bridge.notifyStatus("failed", "Android could not start the update: " + e.message)
        }
    }
}
