/*
 * Exposes permission and settings state to the page. state returns a JSON object of current flags,
 * and setMark and getMark keep small strings in the app preferences. The ask and open calls post a
 * PermissionPromptRunnable to the UI thread with a code from 0 to 3.
 */
package app.web

import android.Manifest
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import com.quasanex.slideshow.MainActivity
import org.json.JSONObject

/** Page bridge for the permission and system settings screens. */
class SettingsBridge(@JvmField val activity: MainActivity) {
    /**
     * Read once at construction from the lower-cased manufacturer name.
     */
    val isXiaomi = Build.MANUFACTURER.lowercase().let {
        it.contains("xiaomi") || it.contains("redmi") || it.contains("poco")
    }

    @JavascriptInterface fun openAutostart() = activity.runOnUiThread(PermissionPromptRunnable(this, 2))

    @JavascriptInterface fun openAppInfo() = activity.runOnUiThread(PermissionPromptRunnable(this, 3))

    /**
     * Below API 33 notifications count as granted, since the runtime permission exists only from
     * 33; asked defaults to false.
     */
    @JavascriptInterface
    fun state(): String = JSONObject()
        .put("notifications",
            Build.VERSION.SDK_INT < 33 ||
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        .put("battery",
            activity.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(activity.packageName))
        .put("xiaomi", isXiaomi)
        .put("asked", activity.getSharedPreferences("app", MODE_PRIVATE)
            .getBoolean("asked", false))
        .toString()

    /** Small UI marks saved in the private preferences. */
    @JavascriptInterface
    fun setMark(key: String, value: String) {
        // The mark- prefix keeps page keys apart from other keys in the same preferences, such as
        // asked.
        activity.getSharedPreferences("app", MODE_PRIVATE)
            .edit().putString("mark-$key", value).apply()
    }

    /**
     * Returns an empty string for a key never set.
     */
    @JavascriptInterface
    fun getMark(key: String): String =
        activity.getSharedPreferences("app", MODE_PRIVATE).getString("mark-$key", "") ?: ""

    @JavascriptInterface fun askNotifications() = activity.runOnUiThread(PermissionPromptRunnable(this, 0))
    @JavascriptInterface fun askBattery() = activity.runOnUiThread(PermissionPromptRunnable(this, 1))

    /**
     * Not exposed to the page; opens the system details screen of this app.
     */
    fun openAppSettings() {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName)))
    }
}
