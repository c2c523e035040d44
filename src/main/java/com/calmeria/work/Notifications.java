/*
 * Serves the notification actions that NativeBridge routes to handle: status, permission prompt,
 * posting, cancelling and opening settings. Permission callers share one system prompt through the
 * waiting list and the requesting flag, and all of them are settled together by permissions(code)
 * from the activity or by a 30-second timeout. show validates its input, passes through
 * permission, posts with tag "gtx.local."+id and number 1, and then polls with confirm.
 * cancelNotification uses the same pair. dispose stops late callbacks from acting.
 */
package com.calmeria.work;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Integrates the native Android notification system with the website's local notification bridge.
final class Notifications {
    /**
     * Android keeps the user's settings per channel id, so changing this id starts over with a new
     * channel.
     */
    static final String CHANNEL = "gtx.general.v1";
    /**
     * Request code that permissions() matches against the activity's result.
     */
    private static final int PERMISSION = 707;

    private final MainActivity activity;
    private final NotificationManager manager;
    /**
     * Callers waiting on the single outstanding prompt.
     */
    private final List<NativeBridge.Result> waiting = new ArrayList<>();
    /**
     * Fires 30 s after a prompt starts and fails every waiting caller. It is removed when the real
     * result arrives.
     */
    private final Runnable timeout = () -> finishPermission(new Failure(
            "NOTIFICATION_TIMEOUT", "等待通知授权超时，请在系统设置中检查通知权限"));
    /**
     * True from launching the prompt until finishPermission. While it is set, new callers only
     * join waiting.
     */
    private boolean requesting;
    private boolean disposed;

    Notifications(MainActivity activity) {
        this.activity = activity;
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Reports whether app and channel-level delivery are both possible.
    JSONObject status() throws JSONException {
        boolean app = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        // Below Android 13 there is no runtime permission, so it counts as granted.
        boolean runtime = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || NotificationApi.permissionState(
                activity, Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // True only when the channel exists and the user set it to IMPORTANCE_NONE. A missing
        // channel counts as not blocked.
        boolean channel = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel value = manager.getNotificationChannel(CHANNEL);
            channel = value != null
                    && value.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        // On Android 13 with the app enabled, the permission ungranted and the channel open, the
        // result is enabled=false, status=denied, canRequest=true and settingsRequired=false. On
        // Android 12 with the app disabled, it is denied, canRequest=false and
        // settingsRequired=true.
        return new JSONObject()
                .put("supported", true)
                .put("enabled", app && runtime && !channel)
                .put("status", channel ? "channel-blocked" : app && runtime ? "granted" : "denied")
                .put("canRequest", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !runtime)
                .put("settingsRequired", channel || (!app && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || runtime)));
    }

    // Creates the stable notification channel reserved by the web application.
    private void channel() {
        // The channel is created only when absent, so the user's later changes to it are left in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = NotificationApi.channel(
                    CHANNEL, "CalmeRia 通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("任务进度、操作结果与其他应用提醒");
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    // Triggers Android's runtime prompt without presenting an app-owned explanation dialog.
    void permission(NativeBridge.Result result) {
        if (disposed) {
            return;
        }
        try {
            channel();
            JSONObject current = status();
            // When delivery already works, or a blocked channel means a prompt cannot help, the
            // current status is returned at once.
            if (current.optBoolean("enabled")
                    || "channel-blocked".equals(current.optString("status"))) {
                result.success(current);
                return;
            }
            // With no prompt available, the caller is pointed to system settings instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !current.optBoolean("canRequest")) {
                current.put("settingsRequired", true);
                result.success(current);
                return;
            }

            // Every caller queues, but only the first starts the prompt and the timer.
            waiting.add(result);
            if (!requesting) {
                requesting = true;
                activity.ui.postDelayed(timeout, 30_000L);
                NotificationApi.requestPermissions(activity, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            }
        } catch (Exception error) {
            result.error(error);
        }
    }

    // Resolves queued requests only after the actual Android result callback arrives.
    void permissions(int code) {
        // Results for other request codes are ignored.
        if (code == PERMISSION) {
            finishPermission(null);
        }
    }

    // Applies one definitive permission outcome to every pending web promise.
    private void finishPermission(Exception error) {
        // The timer and flag are cleared first, so a permission() call made while results are
        // being delivered starts a fresh prompt.
        activity.ui.removeCallbacks(timeout);
        requesting = false;
        // Waiting is copied and then cleared, so a callback that re-enters permission() adds to
        // the emptied list rather than the one being iterated.
        List<NativeBridge.Result> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (NativeBridge.Result result : pending) {
            try {
                if (error != null) {
                    result.error(error);
                    continue;
                }
                // Status is read again after the prompt. A caller that is still not enabled gets
                // settingsRequired=true.
                JSONObject current = status();
                if (!current.optBoolean("enabled")) {
                    current.put("settingsRequired", true);
                }
                result.success(current);
            } catch (Exception ex) {
                result.error(ex);
            }
        }
    }

    // Dispatches one supported notification action received through the native media bridge.
    void handle(String action, JSONObject payload, NativeBridge.Result result) {
        try {
            if ("notificationStatus".equals(action)) {
                result.success(status());
                return;
            }
            if ("requestNotificationPermission".equals(action)) {
                permission(result);
                return;
            }
            if ("notify".equals(action)) {
                show(payload, result);
                return;
            }
            if ("openNotificationSettings".equals(action)) {
                // On 8.0 and later this opens the app's notification page. Older versions open the
                // app details screen.
                Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                result.success(new JSONObject().put("opened", true));
                return;
            }
            if ("cancelNotification".equals(action)) {
                String id = payload.optString("id");
                // The same id rule as show, so any id show accepted can be cancelled.
                if (!Policy.notificationId(id)) {
                    throw new Failure("NOTIFICATION_ARGUMENT", "通知编号无效");
                }
                manager.cancel("gtx.local." + id, 1);
                result.success(new JSONObject().put("cancelled", true).put("id", id));
                return;
            }
            throw new Failure("NOTIFICATION_ARGUMENT", "不支持的通知操作");
        } catch (Exception error) {
            result.error(error);
        }
    }

    // Verifies permission, posts one local notification, and reports whether it became active.
    void show(JSONObject payload, final NativeBridge.Result result) {
        try {
            // title is optional and content is required. Both must be Strings, so numbers and JSON
            // null are rejected.
            Object rawTitle = payload.has("title") ? payload.opt("title") : "CalmeRia";
            Object rawContent = payload.opt("content");
            if (!(rawTitle instanceof String) || !(rawContent instanceof String)) {
                throw new Failure("NOTIFICATION_ARGUMENT", "通知标题和内容必须是文字");
            }
            final String title = (String) rawTitle;
            final String content = (String) rawContent;
            // Lengths are counted in UTF-16 units before trimming. Control characters are rejected
            // except tab, line feed and carriage return.
            if (title.trim().isEmpty()
                    || title.length() > 64
                    || content.trim().isEmpty()
                    || content.length() > 256
                    || (title + content).matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
                throw new Failure("NOTIFICATION_ARGUMENT", "通知标题限 64 字，内容限 256 字，且不能为空");
            }
            // A missing id becomes a random 36-char UUID, which passes notificationId.
            Object rawId = payload.has("id") ? payload.opt("id") : UUID.randomUUID().toString();
            if (!(rawId instanceof String) || !Policy.notificationId((String) rawId)) {
                throw new Failure("NOTIFICATION_ARGUMENT", "通知编号无效");
            }
            final String id = (String) rawId;

            // Posting waits for a permission outcome, possibly through the system prompt, and
            // happens only if the re-read status says enabled.
            permission(new NativeBridge.Result() {
                @Override
                public void error(Exception e){result.error(e);}
                @Override
                public void success(Object value) {
                    // The prompt can settle after teardown, and then nothing is posted or
                    // reported.
                    if (disposed) {
                        return;
                    }
                    // The cast holds because permission passes only status() objects to success.
                    if (!((JSONObject) value).optBoolean("enabled")) {
                        result.error(new Failure(
                                "NOTIFICATION_PERMISSION", "系统通知未开启，请在手机设置中允许 CalmeRia 通知"));
                        return;
                    }
                    try {
                        android.app.Notification.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationApi.prepare();
                            builder = NotificationApi.builder(activity, CHANNEL);
                        } else {
                            builder = new android.app.Notification.Builder(activity);
                        }
                        // The title and text are trimmed, and BigTextStyle shows content beyond
                        // one line.
                        builder.setSmallIcon(R.drawable.gtx_notification)
                                .setContentTitle(title.trim())
                                .setContentText(content.trim())
                                .setStyle(new android.app.Notification.BigTextStyle()
                                        .bigText(content.trim()))
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .setVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                        builder.setColor(0xFF5968EF);
                        // Before 8.0 sound is set on the notification. On later versions the
                        // channel's importance governs it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                        }
                        // A tap brings MainActivity forward rather than stacking a copy.
                        // FLAG_IMMUTABLE is required from Android 12, and request code 0 with
                        // UPDATE_CURRENT makes all notifications share one PendingIntent.
                        Intent open = new Intent(activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        builder.setContentIntent(PendingIntent.getActivity(
                                activity,
                                0,
                                open,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                        // Use the same identity consumed by cancelNotification.
                        manager.notify("gtx.local." + id, 1, builder.build());
                        confirm(id, result, 0);
                    } catch (Exception error) {
                        result.error(error);
                    }
                }
            });
        } catch (Exception error) {
            result.error(error);
        }
    }

    // Polls the active notifications a few times to report whether the post became visible.
    private void confirm(final String id, final NativeBridge.Result result, final int attempt) {
        if (disposed) {
            return;
        }

        String delivery = "unavailable";
        // getActiveNotifications needs 6.0. Below that, delivery is reported as "unavailable"
        // without polling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delivery = "unconfirmed";
            for (StatusBarNotification current : manager.getActiveNotifications()) {
                if (("gtx.local." + id).equals(current.getTag()) && current.getId() == 1) {
                    delivery = "active";
                    break;
                }
            }
        }
        // Up to three rechecks run at 150, 350 and 600 ms, about 1.1 s in all. If the fourth check
        // still misses the notification, "unconfirmed" is reported.
        if ("unconfirmed".equals(delivery) && attempt < 3) {
            int[] delays = new int[]{150, 350, 600};
            activity.ui.postDelayed(() -> confirm(id, result, attempt + 1), delays[attempt]);
            return;
        }

        try {
            // posted is true on every path that reaches here, and only delivery tells the outcomes
            // apart.
            result.success(new JSONObject()
                    .put("posted", true)
                    .put("id", id)
                    .put("channel", CHANNEL)
                    .put("delivery", delivery));
        } catch (JSONException error) {
            result.error(error);
        }
    }

    // Prevents late permission callbacks from touching torn-down activity state.
    void dispose() {
        // Queued callers are dropped without a result, and the pending timeout is cancelled.
        disposed = true;
        waiting.clear();
        activity.ui.removeCallbacks(timeout);
    }
}
