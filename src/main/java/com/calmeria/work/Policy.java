/*
 * Holds static checks that native code applies to web URLs and page-supplied identifiers. web() is
 * the base parser, and trusted(), imageSource() and internalPage() narrow its result further.
 * pageId and notificationId gate the ids that NativeBridge and Notifications accept.
 */
package com.calmeria.work;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Defines every origin and identifier allowed to cross from the website into native code.
final class Policy {
    static final String ENTRY = "https://www.portal.example/?gtx_app=1&shell_version=1.0.31";
    /**
     * NativeBridge.evaluate compares location.origin in the page with this value.
     */
    static final String ORIGIN = "https://www.portal.example";
    static final String API = ORIGIN + "/api";
    /**
     * NativeBridge.receive routes these action names to Notifications.handle.
     */
    static final Set<String> NOTIFICATIONS = new HashSet<>(Arrays.asList(
            "notify", "notificationStatus", "requestNotificationPermission",
            "openNotificationSettings", "cancelNotification"
    ));

    private Policy() {
    }

    /**
     * Input is rejected before parsing if it is null, longer than 8192 chars, or contains
     * whitespace, a backslash or a control character. After parsing, only http or https with a
     * host, no user info and a port of 65535 or less passes. Every failure becomes one
     * IllegalArgumentException.
     */
    static URI web(String value) {
        try {
            if (value == null || value.length() > 8192
                    || value.matches("(?s).*[\\s\\\\\\x00-\\x1f\\x7f].*")) {
                throw new Exception();
            }
            URI uri = new URI(value);
            if (!("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getPort() > 65_535) {
                throw new Exception();
            }
            return uri;
        } catch (Exception error) {
            throw new IllegalArgumentException("链接地址无效，请检查后重试");
        }
    }

    /**
     * Requires https, the fixed host compared case-insensitively, and either no port (-1) or 443.
     * Any parse failure returns false.
     */
    static boolean trusted(String value) {
        try {
            URI uri = web(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "www.portal.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException error) {
            return false;
        }
    }

    // Restricts native image fetches to HTTPS and forwards credentials only through the official asset route.
    static void imageSource(String value, String authorization) {
        // Without authorization, any https URL passes. With it, the URL must also pass trusted(),
        // use the asset path, carry a query, and the header must be "Bearer " plus 1 to 4096 token
        // chars.
        URI uri = web(value);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("此图片地址不支持保存");
        }
        if (!authorization.isEmpty() && (
                !trusted(value)
                        || !"/api/desktop/asset".equals(uri.getRawPath())
                        || uri.getRawQuery() == null
                        || !authorization.matches("Bearer [a-zA-Z0-9._~-]{1,4096}"))) {
            throw new IllegalArgumentException("图片下载地址无效，请刷新后重试");
        }
    }

    /**
     * Compares only the text before the first '#', so "a#x" and "a#y" match.
     */
    static boolean sameDocument(String first, String second) {
        return first != null && second != null
                && first.split("#", 2)[0].equals(second.split("#", 2)[0]);
    }

    // Recognizes only the trusted site's own page paths.
    static boolean internalPage(String value) {
        if (!trusted(value)) {
            return false;
        }
        String path = web(value).getRawPath();
        // A host-only URL has an empty raw path and counts as a page.
        return path == null || path.isEmpty()
                || path.equals("/")
                || path.equals("/index.html")
                || path.equals("/download.html")
                || path.equals("/about.html")
                || path.equals("/announcement.html");
    }

    static boolean pageId(String id) {
        // Allows 8 to 90 letters, digits or hyphens.
        return id != null && id.matches("[a-zA-Z0-9-]{8,90}");
    }

    static boolean notificationId(String id) {
        // Allows 1 to 64 letters, digits, underscores or hyphens.
        return id != null && id.matches("[a-zA-Z0-9_-]{1,64}");
    }
}
