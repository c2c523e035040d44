/*
 * Static wrappers that forward permission checks, permission requests and back-dispatcher lookup
 * to the given ShellActivity, so callers such as Media reach these platform calls in one place.
 */
package com.calmeria.work;

import android.window.OnBackInvokedDispatcher;

/** 集中调用权限请求与返回分发等较新的系统 API。 */
public final class PermissionApi {

    public static int checkPermission(ShellActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static OnBackInvokedDispatcher backDispatcher(ShellActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static void requestPermissions(ShellActivity activity, String[] permissions, int code) {
        activity.requestPermissions(permissions, code);
    }
}
