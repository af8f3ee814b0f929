/*
 * Connects the update page to installs. The page calls install or installWith, and installFile
 * checks the file and the install permission. InstallTask copies and commits on its own thread,
 * and notifyStatus sends each status to window.onUpdateResult on the UI thread.
 */
package app.web

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.quasanex.slideshow.MainActivity
import java.io.File

class UpdateBridge(val activity: MainActivity, val webView: WebView) {

    init {
        // Each new bridge replaces the shared handler, so the last one built wins.
        current = SaveResultHandler(2, this)
    }

    @JavascriptInterface fun canInstall(): Boolean = activity.packageManager.canRequestPackageInstalls()

    @JavascriptInterface fun canReopen(): Boolean = true

    @JavascriptInterface fun install(path: String) {
        // Always installs with userAction false; installWith lets the page choose.
        activity.runOnUiThread { installFile(path, false) }
    }

    @JavascriptInterface
    fun installWith(path: String, confirm: Boolean) {
        activity.runOnUiThread(InstallTask(this, path, confirm))
    }

    /** True where one-tap silent install exists (updating this app, API 31+). */
    @JavascriptInterface
    fun oneTap(): Boolean = Build.VERSION.SDK_INT >= 31

    /** Opens the app page of our "Install unknown apps" setting. */
    @JavascriptInterface
    fun openInstallSettings() {
        activity.runOnUiThread {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.packageName),
                ))
        }
    }

    fun notifyStatus(kind: String, info: String) {
        val task = ActionTask(this, kind, info, 0)
        activity.runOnUiThread(task)
    }

    fun installFile(path: String, userAction: Boolean) {
        val file = File(path)
        // Canonical paths resolve .. and symlinks, and the trailing separator stops a sibling
        // folder such as cache2 from passing the prefix check.
        if (!file.exists() || !file.canonicalPath.startsWith(activity.cacheDir.canonicalPath + File.separator)) {
            notifyStatus("failed", "The update file is missing: press Update again.")
            return
        }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.packageName),
                ))
            // Reports permission and returns, so the page must call install again after the user
            // comes back.
            notifyStatus("permission", "Allow \"Install unknown apps\" for EStudio, come back, then press Install.")
            return
        }
        Thread(InstallTask(this, userAction, file)).start()
    }

    companion object {
        /**
         * Volatile, so a write on one thread is seen by readers on others.
         */
        @Volatile
        var current: SaveResultHandler? = null
    }
}
