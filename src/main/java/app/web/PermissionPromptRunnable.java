/*
 * Runs one permission or settings prompt for SettingsBridge, chosen by kind. Kind 0 asks for
 * notification permission, kind 1 asks to exempt this package from battery optimisation, kind 2
 * opens the auto-start management activity named by an explicit component, and any other kind
 * opens app settings. Kinds 1 and 2 fall back to the bridge's openAppSettings when starting the
 * activity throws, for example when no such screen exists.
 */
package app.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.quasanex.slideshow.MainActivity;

public final class PermissionPromptRunnable implements Runnable {
    public final SettingsBridge host;
    public final int kind;

    public PermissionPromptRunnable(SettingsBridge host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        SharedPreferences prefs;
        int asks;
        MainActivity activity;
        switch (kind) {
            case 0:
                // Notification posting is a runtime permission only from API 33, so earlier
                // releases do nothing here.
                if (Build.VERSION.SDK_INT < 33)
                    break;
                prefs = this.host.activity.getSharedPreferences("app", Context.MODE_PRIVATE);
                asks = prefs.getInt("notifAsks", 0);
                activity = this.host.activity;
                // ask twice, then send the user to the notification settings
                if (asks < 2) {
                    // The counter is stored before the request, so at notifAsks 0 and 1 the system
                    // dialog is requested, and from 2 on the settings screen opens instead; the
                    // asked flag is set as well.
                    activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("notifAsks", asks + 1).putBoolean("asked", true).apply();
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.REQUEST_CODE);
                    break;
                }

                activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                break;
            case 1:
                try {
                    activity = this.host.activity;
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                    break;
                } catch (Exception e) {
                    host.openAppSettings();
                    break;
                }
            case 2:
                try {
                    this.host.activity.startActivity((new Intent()).setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                    break;
                } catch (Exception exc) {
                    this.host.openAppSettings();
                    break;
                }
            default:
                host.openAppSettings();
        }

    }
}
