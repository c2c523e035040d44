/*
 * Gathers the Android 6.0 (permission) and 8.0 (channel, builder) calls behind @TargetApi, so
 * callers can use them after their own SDK_INT checks. It holds no state.
 */
package com.calmeria.work;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

// Holds the notification calls that need newer Android versions.
final class NotificationApi {
    private NotificationApi() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    static int permissionState(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    static void requestPermissions(
            MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static NotificationChannel channel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static Notification.Builder builder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    /**
     * Called by Notifications.show just before builder on 8.0 and later.
     */
    static void prepare() {
        // Intentionally empty.
    }
}
