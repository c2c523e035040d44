/*
 * Shows web pages in a full-screen panel layered over the host activity's stage, with a toolbar
 * for back, open-in-system-browser and close, a lazily built WebView, and status and transition
 * overlays stacked above it. A load runs from open or a page-initiated navigation through start,
 * then onPageFinished, a visual-state or readyState check, and painted, which reveals the page 120
 * ms later. Each of these steps, and the 45-second timeout, captures the current generation value
 * and does nothing if it has changed, so close, fail, a download or a newer load silently drops
 * older work. While the panel is open, the host's own WebView is disabled and hidden from
 * accessibility, and close restores it.
 */
package com.calmeria.work;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ExternalBrowser {

    /**
     * Host that supplies dp conversion, the ui handler for delayed work, media handling, the stage
     * the panel lives on, and the main web view whose state is saved and restored.
     */
    private final ShellActivity activity;

    /**
     * Root view, added to the host stage in the constructor and removed only by dispose; open and
     * close switch it between VISIBLE and GONE.
     */
    private final LinearLayout panel;

    private final TextView title;
    private final TextView address;

    /**
     * Holds the WebView at index 0, with the transition view and then the status view added above
     * it, so both overlays draw over the page.
     */
    private final FrameLayout body;

    private final StatusView status;

    private final PageTransitionView transition;

    /**
     * Null until ensureWeb runs, and set back to null after a renderer crash or dispose. active()
     * compares every callback's view against this field, so events from a discarded view are
     * ignored.
     */
    WebView web;

    /**
     * The pending load watchdog; clearTimeout removes it from the ui handler and nulls it, so at
     * most one is scheduled.
     */
    private Runnable timeout;

    /**
     * Load counter. start, fail, close, dispose and the download path increment it, and callbacks
     * compare the ticket they captured. For example, start sets it to 5 and a visual-state
     * callback captures 5; the user then closes (6), so painted sees 5 != 6 and returns.
     */
    private int generation;

    /**
     * Host web accessibility mode saved by open when the panel was hidden, and restored by close.
     */
    private int previousAccessibility;

    /**
     * elapsedRealtime of the last handled back press; 0 means none, and open resets it.
     */
    private long lastBack;

    private boolean visible;

    private boolean loading;

    private boolean failed;

    /**
     * True from open until the first page of the session finishes. While it is set, back() closes
     * the panel instead of stepping through history.
     */
    private boolean firstNavigation;

    /**
     * Host web enabled state, saved and restored together with previousAccessibility.
     */
    private boolean previousEnabled;

    /**
     * Becomes true once painted has revealed a page. After that, new loads keep the old page held
     * under an inline indicator, and a download returns to that page instead of closing.
     */
    private boolean entered;

    /**
     * URL of the load in progress or most recently requested. It can differ from displayedUrl,
     * which changes only when a page is revealed.
     */
    private String currentUrl = "";

    private String displayedUrl = "";

    private String displayedTitle = "网页";

    /**
     * Title received during a load. painted promotes it to displayedTitle, so the toolbar does not
     * show a title for a page that has not appeared yet.
     */
    private String pendingTitle = "网页";

    /**
     * Builds the toolbar and body only. The WebView is created by ensureWeb on the first open or
     * retry.
     */
    ExternalBrowser(ShellActivity host) {
        activity = host;

        panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFF4F7FC);

        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), 0, dp(8), 0);
        panel.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(52)));

        // back() either steps back in page history or closes the panel.
        button(bar, "‹", "返回", this::back);

        ImageView logo =
                new ImageView(host);
        logo.setImageResource(
                R.drawable.gtx_mark);
        logo.setContentDescription(
                "CalmeRia");
        bar.addView(logo,
                new LinearLayout.LayoutParams(
                        dp(24), dp(24)));

        LinearLayout names = new LinearLayout(host);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(10), 0, dp(6), 0);
        bar.addView(names,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        title = label(14, 0xFF071D49);
        title.setText("网页");
        names.addView(title);

        address = label(11, 0xFF667085);
        names.addView(address);

        // Does nothing before any URL has been requested, since currentUrl starts empty.
        button(bar, "↗", "在浏览器打开", () -> {
            if (!currentUrl.isEmpty()) {
                activity.openSystemBrowser(currentUrl);
            }
        });

        button(bar, "×", "关闭网页",
                this::close);

        body = new FrameLayout(host);
        panel.addView(body,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 1));

        // Retry reloads currentUrl. The error actions open the page externally or act like the
        // toolbar back button.
        status = new StatusView(host,
                this::retry);
        status.errorActions(() -> {
            if (!currentUrl.isEmpty()) {
                activity.openSystemBrowser(
                        currentUrl);
            }
        }, this::back);

        transition =
                new PageTransitionView(host);

        // Hidden until open shows it.
        panel.setVisibility(
                LinearLayout.GONE);
        host.stage.addView(panel,
                new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        return activity.dp(value);
    }

    /**
     * Single line with an end ellipsis, so long titles and hosts cannot wrap past the 52 dp bar.
     */
    private TextView label(int size,
                           int color) {
        TextView item =
                new TextView(activity);
        item.setTextSize(size);
        item.setTextColor(color);
        item.setSingleLine();
        item.setEllipsize(
                TextUtils.TruncateAt.END);
        return item;
    }

    /**
     * The button is a text glyph in a 44 dp square. The description gives it a spoken label, and
     * setFocusable makes it reachable without touch.
     */
    private void button(LinearLayout bar,
                        String text,
                        String description,
                        Runnable action) {
        TextView item = label(26,
                0xFF071D49);
        item.setText(text);
        item.setContentDescription(
                description);
        item.setGravity(Gravity.CENTER);
        item.setFocusable(true);
        item.setOnClickListener(
                view -> action.run());
        bar.addView(item,
                new LinearLayout.LayoutParams(
                        dp(44), dp(44)));
    }

    /**
     * Returns at once if a view exists, so settings and clients are applied once per view. After a
     * renderer crash clears web, the next call builds a fresh view. The final local page lets the
     * download listener refer to this exact view.
     */
    private void ensureWeb() {
        if (web != null) {
            return;
        }

        final WebView page = new WebView(activity);
        web = page;
        web.setBackgroundColor(
                0xFFF4F7FC);

        WebSettings settings =
                web.getSettings();
        // JavaScript and DOM storage are on. File URL access is off, content access is on, and
        // mixed content is blocked.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(
                false);
        settings.setAllowUniversalAccessFromFileURLs(
                false);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(
                WebSettings.LOAD_DEFAULT);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(
                true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(
                false);
        // With multiple windows off, scripts and links cannot obtain a separate window.
        settings.setSupportMultipleWindows(
                false);
        settings.setJavaScriptCanOpenWindowsAutomatically(
                false);
        // Cookies, including third-party ones for this view, are accepted, and onPageFinished
        // flushes them.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance()
                .setAcceptThirdPartyCookies(
                        web, true);

        web.setWebViewClient(
                new WebViewClient() {
            // Only main-frame navigations are checked by navigate; subframe loads return false and
            // proceed. The request's gesture flag decides whether mailto and tel links may leave
            // the app.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request) {
                return request.isForMainFrame()
                        && navigate(request.getUrl()
                        .toString(),
                        request.hasGesture());
            }

            // The older string overload gives no gesture information, so any link is treated as
            // user-initiated.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url) {
                return navigate(url, true);
            }

            // Picks up navigations the page starts itself, such as links and redirects.
            // about:blank is skipped because close loads it to clear the page.
            @Override
            public void onPageStarted(
                    WebView view,
                    String url,
                    Bitmap icon) {
                if (active(view)
                        && !"about:blank".equals(url)) {
                    start(url);
                }
            }

            @Override
            public void onPageFinished(
                    WebView view,
                    String url) {
                // Ignores a stale view, a finish for a different document, a repeat finish after
                // loading ended, and a load that already failed.
                if (!active(view)
                        || !Policy.sameDocument(
                        currentUrl, url)
                        || !loading
                        || failed) {
                    return;
                }

                // Clearing history after the first page of the session finishes means back never
                // reaches pages from before open.
                if (firstNavigation) {
                    view.clearHistory();
                    firstNavigation =
                            false;
                }
                // 96 is above the 95 cap in onProgressChanged. It marks the finish as reached
                // while the page is not yet confirmed painted.
                status.progress(96);

                final int ticket =
                        generation;
                // From API 23 the visual-state callback fires once the content has been drawn.
                // Older versions ask the page whether readyState is complete and wait one
                // animation frame. If the answer is not "true", nothing is scheduled here, and a
                // later finish or the timeout decides the outcome.
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.M) {
                    view.postVisualStateCallback(
                            ticket,
                            new WebView.VisualStateCallback() {
                                @Override
                                public void onComplete(
                                        long frame) {
                                    painted(view,
                                            ticket);
                                }
                            });
                } else {
                    view.evaluateJavascript(
                            "document.readyState==='complete'",
                            ready -> {
                                if ("true"
                                        .equals(ready)) {
                                    view.postOnAnimation(
                                            () -> painted(view,
                                                    ticket));
                                }
                            });
                }
                CookieManager.getInstance()
                        .flush();
            }

            // Only a main-frame error for the current document fails the load; subresource errors
            // are ignored.
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                if (active(view)
                        && request.isForMainFrame()
                        && Policy.sameDocument(
                        currentUrl,
                        request.getUrl()
                                .toString())) {
                    fail("连接暂时中断了，你可以重新试一下。");
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int code,
                    String description,
                    String failingUrl) {
                // Acts only below API 23, where the request-based overload above is not delivered,
                // so one error is never reported twice.
                if (Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.M
                        && active(view)
                        && Policy.sameDocument(
                        currentUrl, failingUrl)) {
                    fail("连接暂时中断了，你可以重新试一下。");
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response) {
                // The HTTP status code of a main-frame response is shown inside the error message.
                if (active(view)
                        && request.isForMainFrame()
                        && Policy.sameDocument(
                        currentUrl,
                        request.getUrl()
                                .toString())) {
                    fail("网页暂时无法打开（"
                            + response.getStatusCode()
                            + "），请稍后重试。");
                }
            }

            @Override
            public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error) {
                // Certificate errors are always cancelled. The panel shows an error only when the
                // error belongs to the current document.
                handler.cancel();
                if (active(view)
                        && Policy.sameDocument(
                        currentUrl,
                        error.getUrl())) {
                    fail("安全连接验证失败，请检查手机时间和网络后重试。");
                }
            }

            // Returning true keeps the app process alive. The crashed view is removed and
            // destroyed, and a retry rebuilds it through ensureWeb. A crash is reported only while
            // the panel is visible.
            @Override
            public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail) {
                if (view == web) {
                    body.removeView(view);
                    view.destroy();
                    web = null;
                    if (visible) {
                        fail("网页已停止响应，请重新连接。");
                    }
                }
                return true;
            }
        });

        web.setWebChromeClient(
                new WebChromeClient() {
            @Override
            public void onProgressChanged(
                    WebView view,
                    int value) {
                // Capped at 95, so 96 and 100 stay reserved for the finish and paint steps.
                if (active(view)
                        && loading
                        && !failed) {
                    status.progress(
                            Math.min(95, value));
                }
            }

            @Override
            public void onReceivedTitle(
                    WebView view,
                    String value) {
                if (active(view)) {
                    // A null or blank title falls back to the default. While loading, it is only
                    // stored, and painted applies it.
                    pendingTitle = value == null
                            || value.trim().isEmpty()
                            ? "网页" : value;
                    if (!loading) {
                        displayedTitle =
                                pendingTitle;
                        title.setText(
                                displayedTitle);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // An inactive view still gets its callback completed with null, so the page is not
                // left waiting. Otherwise media handles the chooser.
                if (!active(view)) {
                    callback.onReceiveValue(null);
                    return true;
                }
                activity.media.chooseHtml(
                        callback, params);
                return true;
            }

            @Override
            public boolean onJsAlert(
                    WebView view,
                    String url,
                    String message,
                    JsResult result) {
                return dialog(view, url, message,
                        result, false);
            }

            @Override
            public boolean onJsConfirm(
                    WebView view,
                    String url,
                    String message,
                    JsResult result) {
                return dialog(view, url, message,
                        result, true);
            }
        });

        // A navigation that becomes a download never finishes as a page. If no page was revealed
        // yet, the panel closes. Otherwise the attempt is dropped: generation increments,
        // currentUrl reverts to displayedUrl, and the held page is shown and enabled again.
        web.setDownloadListener(
                (url, userAgent, disposition,
                 mimeType, length) -> {
            if (!visible) {
                return;
            }
            activity.media.download(url,
                    userAgent, disposition,
                    mimeType);
            if (!entered) {
                close();
                return;
            }
            generation++;
            clearTimeout();
            loading = false;
            failed = false;
            currentUrl = displayedUrl;
            transition.reveal();
            status.setVisibility(
                    LinearLayout.GONE);
            title.setText(displayedTitle);
            address.setText(Uri.parse(
                    displayedUrl).getHost());
            page.setEnabled(true);
            page.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        });

        // Index 0 keeps the page beneath the overlays. The overlays are added only if they have no
        // parent, because after a crash they are still in body and only the WebView is new.
        body.addView(web, 0,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        if (transition.getParent() == null) {
            body.addView(transition,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (status.getParent() == null) {
            body.addView(status,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Always returns true and always settles result. An inactive source is cancelled at once. OK
     * confirms; the cancel button, back or tapping outside cancels. Alerts get no cancel button.
     * The dialog title is the host of the calling page.
     */
    private boolean dialog(WebView source,
                           String origin,
                           String message,
                           JsResult result,
                           boolean confirm) {
        if (!active(source)) {
            result.cancel();
            return true;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                        .setTitle(Uri.parse(origin)
                                .getHost())
                        .setMessage(message)
                        .setPositiveButton("确定",
                                (dialog, which) ->
                                        result.confirm())
                        .setOnCancelListener(
                                dialog -> result.cancel());
        if (confirm) {
            builder.setNegativeButton("取消",
                    (dialog, which) ->
                            result.cancel());
        }
        builder.show();
        return true;
    }

    /**
     * A callback counts only while the panel is shown, the host is not destroyed, and the source
     * is the current view.
     */
    private boolean active(WebView source) {
        return visible
                && !activity.destroyed
                && source == web;
    }

    /**
     * Returning false lets the WebView load the URL, and returning true blocks it. A URL is
     * blocked when Policy.web throws IllegalArgumentException. An allowed move to another document
     * from a revealed page holds its image first. Blocked mailto and tel links are passed to the
     * system only with a user gesture; any other blocked URL is dropped without notice.
     */
    private boolean navigate(String url,
                             boolean gesture) {
        if ("about:blank".equals(url)) {
            return false;
        }
        try {
            Policy.web(url);
            if (entered
                    && !Policy.sameDocument(
                    currentUrl, url)) {
                holdPage();
            }
            return false;
        } catch (IllegalArgumentException denied) {
            if (gesture
                    && (url.startsWith("mailto:")
                    || url.startsWith("tel:"))) {
                try {
                    activity.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(activity,
                            "手机上没有可打开此链接的应用",
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }

    void open(String url) {
        // A rejected URL throws to the caller before any state changes.
        Policy.web(url);
        ensureWeb();
        // Host state is saved only when the panel was hidden. Reopening while visible therefore
        // does not overwrite the saved values with the disabled ones set here.
        if (!visible) {
            entered = false;
            transition.reveal();
            displayedUrl = "";
            displayedTitle = "网页";
            previousEnabled =
                    activity.web.isEnabled();
            previousAccessibility = activity.web
                    .getImportantForAccessibility();
            activity.web.setEnabled(false);
            activity.web
                    .setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        visible = true;
        panel.setVisibility(LinearLayout.VISIBLE);
        panel.bringToFront();
        web.onResume();
        // Cancels any open file chooser, stops the old load and clears history, so a reopen starts
        // a clean session. start runs before loadUrl, so a timeout and the loading state exist
        // before any callback arrives.
        activity.media.cancelChooser();
        web.stopLoading();
        web.clearHistory();
        firstNavigation = true;
        lastBack = 0;
        start(url);
        web.loadUrl(url);
    }

    /**
     * A revealed page is held, so its image stays under an inline indicator while the title and
     * address keep showing it. A first load shows a full loading view with the new host. Either
     * way the view is disabled until painted.
     */
    private void start(String url) {
        if (entered) {
            holdPage();
        }
        generation++;
        clearTimeout();
        currentUrl = url;
        loading = true;
        failed = false;
        pendingTitle = "网页";
        title.setText(entered
                ? displayedTitle : "网页");
        address.setText(Uri.parse(entered
                ? displayedUrl : url).getHost());
        if (entered) {
            status.loadingInline();
        } else {
            status.loading(false);
        }
        web.setEnabled(false);
        web.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        final int ticket = generation;
        // The timeout fails the load after 45000 ms only if the same load is still running and the
        // panel is visible.
        timeout = () -> {
            if (visible && ticket == generation
                    && loading) {
                fail("网页加载时间较长，请检查网络后重试。");
            }
        };
        activity.ui.postDelayed(timeout, 45000);
    }

    private void painted(WebView source,
                         int ticket) {
        // Rejects stale tickets, failed loads and loads that have already ended.
        if (!active(source) || ticket != generation
                || failed || !loading) {
            return;
        }
        clearTimeout();
        status.progress(100);
        // Conditions are checked again after 120 ms, because close, fail or a newer load may have
        // happened during the delay.
        activity.ui.postDelayed(() -> {
            if (!active(source)
                    || ticket != generation
                    || failed || !loading) {
                return;
            }
            loading = false;
            entered = true;
            displayedUrl = currentUrl;
            displayedTitle = pendingTitle;
            title.setText(displayedTitle);
            address.setText(Uri.parse(
                    displayedUrl).getHost());
            transition.reveal();
            status.setVisibility(
                    LinearLayout.GONE);
            source.setEnabled(true);
            source.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }, 120);
    }

    /**
     * The image is handed to the transition view before the view is disabled and hidden from
     * accessibility. With no view, it does nothing.
     */
    private void holdPage() {
        if (web != null) {
            transition.hold(web);
            web.setEnabled(false);
            web.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    private void fail(String message) {
        failed = true;
        loading = false;
        // Incrementing generation cancels any pending painted step for this load.
        generation++;
        clearTimeout();
        status.error(message);
        if (web != null) {
            web.setEnabled(false);
            web.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    private void clearTimeout() {
        if (timeout != null) {
            activity.ui.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * ensureWeb rebuilds the view if a renderer crash removed it. The failed URL in currentUrl is
     * then loaded again.
     */
    private void retry() {
        if (!visible) {
            return;
        }
        ensureWeb();
        start(currentUrl);
        web.loadUrl(currentUrl);
    }

    /**
     * Returns false only when hidden, so the host handles the key. A second press within 280 ms is
     * absorbed: with lastBack at 10000, a press at 10200 is ignored and one at 10300 is handled.
     * Before the first page finishes, or with no history, back closes the panel.
     */
    boolean back() {
        if (!visible) {
            return false;
        }
        long now =
                SystemClock.elapsedRealtime();
        if (lastBack > 0
                && now - lastBack < 280) {
            return true;
        }
        lastBack = now;
        if (web != null && !firstNavigation
                && web.canGoBack()) {
            // A step within the same document starts no page, so it must not hold the view.
            WebBackForwardList history =
                    web.copyBackForwardList();
            if (!Policy.sameDocument(currentUrl,
                    history.getItemAtIndex(history
                            .getCurrentIndex() - 1)
                            .getUrl())) {
                holdPage();
            }
            web.goBack();
        } else {
            close();
        }
        return true;
    }

    /**
     * A second call while hidden does nothing. Incrementing generation makes pending callbacks and
     * the timeout do nothing. Loading about:blank and pausing stops the old page's content while
     * the view is kept for reuse.
     */
    void close() {
        if (!visible) {
            return;
        }
        visible = false;
        generation++;
        clearTimeout();
        activity.media.cancelChooser();
        transition.reveal();
        if (web != null) {
            web.stopLoading();
            web.onPause();
            web.loadUrl("about:blank");
            web.clearHistory();
        }
        panel.setVisibility(LinearLayout.GONE);
        // Restores the host web state saved by open.
        if (activity.web != null) {
            activity.web.setEnabled(previousEnabled);
            activity.web
                    .setImportantForAccessibility(
                            previousAccessibility);
        }
    }

    void pause() {
        if (web != null) {
            web.onPause();
        }
    }

    /**
     * Resumes only while visible, so a closed panel's view stays paused after the host resumes.
     */
    void resume() {
        if (visible && web != null) {
            web.onResume();
        }
    }

    /**
     * close runs first so the host web state is restored. clearStorage clears the view's cache,
     * including disk files, before the view is destroyed and the panel leaves the stage.
     */
    void dispose(boolean clearStorage) {
        close();
        generation++;
        clearTimeout();
        if (web != null) {
            web.stopLoading();
            if (clearStorage) {
                web.clearCache(true);
            }
            body.removeView(web);
            web.destroy();
            web = null;
        }
        activity.stage.removeView(panel);
    }

    boolean isVisible() { return visible; }

    boolean hasError() { return failed; }

    boolean isCoveringPage() {
        return status.isCoveringPage();
    }

    boolean isHoldingPage() {
        return transition.isHolding();
    }

    int progress() {
        return status.progressValue();
    }
}
