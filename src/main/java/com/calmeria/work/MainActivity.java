/*
 * Main screen of the WebView shell. It owns the local store, the native bridge, update state and
 * notifications. It drives three asynchronous flows: a first-run welcome intro in the page that is
 * marked seen through LocalStore; version checks at start and on resume that prompt the user,
 * clear web caches by injected script and reconnect; and a message listener that routes messages
 * from the main frame to shell actions or the bridge. Callbacks capture the current WebView and
 * attempt counter or a nonce, and they drop results once these have changed.
 */
package com.calmeria.work;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends ShellActivity {
  /**
   * Runs version checks. shutdownNow in onDestroy interrupts a check in flight.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LocalStore storage;
  private NativeBridge bridge;
  private UpdateState updates;
  Notifications notifications;
  /**
   * welcomePending stays true until the intro is acknowledged. welcomeStarted marks an intro
   * requested for the current document. welcomeSaving marks a store write in flight.
   */
  private boolean welcomePending;
  private boolean welcomeStarted;
  private boolean welcomeSaving;
  private boolean promptOpen;
  private boolean checking;
  private long checkedAt;
  /**
   * Random token the page must echo back to complete the welcome. It is renewed on each document,
   * connection and cancel.
   */
  private String welcomeNonce = "";
  /**
   * Nonce of the cache clear in progress. While it is non-empty, documentBlocked holds the page
   * back.
   */
  private String clearing = "";

  @Override String entry() {
    return Policy.ENTRY;
  }

  @Override public void onCreate(Bundle state) {
    // localStore() creates the store lazily, so it can be read before super.onCreate. The flag is
    // set first so that any base-class use during creation sees the stored value.
    welcomePending = !localStore().welcomeSeen();
    super.onCreate(state);
    updates = new UpdateState(getPreferences(MODE_PRIVATE).getString("appVersion", ""));
    notifications = new Notifications(this);
    checkVersion();
  }

  LocalStore localStore() {
    if (storage == null) storage = new LocalStore(this);
    return storage;
  }

  @Override protected String documentStateScript() {
    float scale = Settings.Global.getFloat(
        getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    // The reduced flag is true when the system animator duration scale is 0. JSONObject.quote
    // turns the nonce into a JavaScript string literal.
    return "window.__gtxWelcomeInPage=true;"
        + "window.__gtxWelcomeActive=" + welcomePending + ";"
        + "window.__gtxWelcomeReduced=" + (scale == 0f) + ";"
        + "window.__gtxWelcomeNonce=" + JSONObject.quote(welcomeNonce) + ";";
  }

  private void cancelWelcome() {
    welcomeStarted = false;
    // A fresh nonce makes any completion message from the cancelled intro fail its match.
    welcomeNonce = UUID.randomUUID().toString();
    if (web == null || destroyed) return;
    web.evaluateJavascript(
        "window.GTXLoginMotion&&GTXLoginMotion.cancelIntro();", null);
  }

  void completeWelcome(String nonce) {
    // Completion is accepted only for a started, unsaved intro on a loaded, unblocked page with
    // the status overlay hidden and a matching nonce.
    if (destroyed || web == null
        || !welcomePending || !welcomeStarted || welcomeSaving
        || loading || documentFailed || documentBlocked()
        || status.getVisibility() != View.GONE
        || !welcomeNonce.equals(nonce)) return;
    welcomeSaving = true;
    WebView original = web;
    // The WebView and attempt are captured so an acknowledgement arriving after a reload is
    // dropped.
    int generation = attempt;
    localStore().completeWelcome(new NativeBridge.Result() {
      @Override public void success(Object result) {
        ui.post(() -> acknowledgeWelcome(original, generation));
      }
      @Override public void error(Exception failure) {
        // The welcome is acknowledged even when saving fails.
        ui.post(() -> acknowledgeWelcome(original, generation));
      }
    });
  }

  private void acknowledgeWelcome(WebView original, int generation) {
    // The flags are reset even when the page changed, so the intro is not started again in this
    // session.
    welcomeSaving = false;
    welcomePending = false;
    welcomeStarted = false;
    if (destroyed || web != original || generation != attempt) return;
    web.evaluateJavascript(
        documentStateScript() + "window.GTXLoginMotion&&GTXLoginMotion.acknowledge();",
        null);
  }

  @Override protected void installBridge(WebView target) {
    // A previous bridge is disposed first. The new one is created even when the listener feature
    // is missing.
    if (bridge != null) bridge.dispose();
    bridge = new NativeBridge(this, target);
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      ui.post(() -> showError("请先更新手机的 Android System WebView，然后重新连接。"));
      return;
    }
    WebViewCompat.addWebMessageListener(
        target,
        "GTXAndroid",
        Collections.singleton(Policy.ORIGIN),
        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
          // Drops messages from replaced WebViews and subframes, from untrusted origins or URLs,
          // and any that are not strings.
          if (destroyed || view != web || !isMainFrame
              || !Policy.trusted(sourceOrigin.toString()) || !Policy.trusted(view.getUrl())
              || message.getType() != WebMessageCompat.TYPE_STRING) return;
          String payload = message.getData();
          // Payloads longer than 65536 characters are ignored.
          if (payload == null || payload.length() > 65536) return;
          try {
            JSONObject request = new JSONObject(payload);
            if ("gtx-cache-cleared".equals(request.optString("channel"))) {
              cacheCleared(request.optString("nonce"), request.optBoolean("ok"));
              return;
            }
            if ("gtx-shell".equals(request.optString("channel"))) {
              if ("welcome-complete".equals(request.optString("action"))) {
                completeWelcome(request.optString("nonce"));
              } else if ("system-browser".equals(request.optString("action"))) {
                // getString throws when "url" is missing; the catch below absorbs it. Unknown
                // shell actions are ignored.
                openSystemBrowser(request.getString("url"));
              } else if ("external-page".equals(request.optString("action"))) {
                openBrowser(request.getString("url"));
              }
              return;
            }
            bridge.receive(request);
          } catch (Exception ignored) {
            // Malformed messages cannot identify a request, so there is nothing to answer.
          }
        });
  }

  @Override protected void documentStarting() {
    // Resets the bridge and renews the nonce, so completions from the previous document are
    // rejected.
    if (bridge != null) bridge.reset();
    welcomeStarted = false;
    welcomeNonce = UUID.randomUUID().toString();
  }

  void cacheCleared(String nonce, boolean ok) {
    if (clearing.isEmpty() || !clearing.equals(nonce)) return;
    // The nonce is cleared first, so later reports for the same clear from the poll, the page
    // message or the timeout do nothing.
    clearing = "";
    if (ok) {
      status.progress(10);
      replaceWeb(true);
    } else {
      showError("网页缓存暂时未能清理，请重新连接再试。");
    }
  }

  @Override protected boolean documentBlocked() {
    // The page is held back while the update prompt is open or a cache clear is running.
    return promptOpen || !clearing.isEmpty();
  }

  @Override protected void connectionStarting() {
    welcomeStarted = false;
    welcomeNonce = UUID.randomUUID().toString();
    if (updates != null && updates.refreshing) {
      status.updating("正在重新连接");
      return;
    }
    super.connectionStarting();
  }

  @Override protected void documentProgress(int progress) {
    if (updates != null && updates.refreshing) {
      status.updatePhase(progress >= 100 ? "页面已加载完成"
          : (progress >= 96 ? "正在等待页面加载完成" : "正在加载工作台"));
      // Maps page progress onto the 10-100 range of the bar: 50 becomes 10 + 45 = 55, and 100
      // becomes 100.
      status.progress(10 + progress * 90 / 100);
      return;
    }
    super.documentProgress(progress);
  }

  @Override protected void ready() {
    // Any non-empty version that updates reports as loaded is saved.
    if (updates != null) persist(updates.loaded());
    if (web == null || loading || documentFailed || documentBlocked()
        || status.getVisibility() != View.GONE) return;
    // The intro starts at most once per document. Without a pending welcome, the page is told the
    // welcome is already acknowledged.
    if (welcomePending && !welcomeStarted) {
      welcomeStarted = true;
      web.evaluateJavascript(
          documentStateScript() + "window.GTXLoginMotion&&GTXLoginMotion.startIntro();",
          null);
    } else if (!welcomePending) {
      web.evaluateJavascript(
          "window.GTXLoginMotion&&GTXLoginMotion.acknowledge();", null);
    }
  }

  private void persist(String loaded) {
    if (!loaded.isEmpty()) {
      getPreferences(MODE_PRIVATE).edit().putString("appVersion", loaded).apply();
    }
  }

  @Override protected void unavailable() {
    if (updates != null) updates.failed();
    if (bridge != null) bridge.reset();
    cancelWelcome();
  }

  @Override void reload(boolean newConnection) {
    // Before onCreate has set up updates, the page is replaced directly. A new connection or a
    // pending clean goes through the cache clear.
    if (updates == null) {
      replaceWeb(newConnection);
      return;
    }
    if (newConnection || updates.needsClean()) {
      clearAndReconnect();
    } else {
      replaceWeb(false);
    }
  }

  private void clearAndReconnect() {
    // Does nothing while a clear is already running. Incrementing attempt makes callbacks from the
    // old load stale.
    if (destroyed || !clearing.isEmpty()) return;
    resetRecovery();
    attempt++;
    loading = false;
    finished = false;
    releaseExternal(true);
    updates.refreshing = true;
    status.beginUpdate();
    media.cancelChooser();
    if (bridge != null) bridge.reset();
    if (web != null) {
      web.setEnabled(false);
      web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    // Without a trusted page loaded, the cleanup script cannot run, so the shell reconnects
    // directly.
    if (web == null || !Policy.trusted(web.getUrl())) {
      replaceWeb(true);
      return;
    }
    String cacheNonce = UUID.randomUUID().toString();
    clearing = cacheNonce;
    web.stopLoading();
    try {
      // The catch() keeps a rejected cleanup from surfacing in the page. The result arrives
      // through the page message or the poll.
      web.evaluateJavascript(
          asset("resource-cleanup.js")
              + "\nwindow.__gtxNativeClearResources("
              + JSONObject.quote(cacheNonce) + ").catch(()=>{});",
          null);
      pollCacheClear(web, cacheNonce);
    } catch (IOException ignored) {
      // An unreadable asset is reported as a failed clear straight away.
      cacheCleared(cacheNonce, false);
    }
    // If the same clear is still pending after 10 seconds, it is abandoned with an error.
    ui.postDelayed(() -> {
      if (cacheNonce.equals(clearing)) {
        clearing = "";
        showError("网页缓存暂时未能清理，请重新连接再试。");
      }
    }, 10000L);
  }

  private void pollCacheClear(WebView original, String cacheNonce) {
    // Stops once the clear finishes or the WebView is replaced; otherwise it repeats every 100 ms.
    if (destroyed || web != original || !cacheNonce.equals(clearing)) return;
    original.evaluateJavascript("(function(){var s=window.__gtxNativeCacheCleanup;"
        + "return s&&s.nonce==="
        + JSONObject.quote(cacheNonce) + "&&s.done?(s.ok?'ok':'error'):'waiting';})()",
        response -> {
          if (destroyed || web != original || !cacheNonce.equals(clearing)) return;
          // evaluateJavascript returns JSON, so string results arrive quoted, as "\"ok\"".
          if ("\"ok\"".equals(response)) cacheCleared(cacheNonce, true);
          else if ("\"error\"".equals(response)) cacheCleared(cacheNonce, false);
        });
    ui.postDelayed(() -> pollCacheClear(original, cacheNonce), 100L);
  }

  private void checkVersion() {
    // checking prevents overlapping checks. checkedAt throttles the checks made in onResume.
    if (destroyed || updates == null || checking || promptOpen || updates.refreshing
        || updates.needsClean()) return;
    checking = true;
    checkedAt = System.currentTimeMillis();
    network.execute(() -> {
      String version = "";
      try {
        JSONObject envelope = new JSONObject(new String(Http.get(
            Policy.API + "/version", "", 262144,
            15000), StandardCharsets.UTF_8));
        // Only an envelope with code 0 and a string data.version yields a version; anything else
        // leaves it empty.
        if (envelope.optInt("code", -1) == 0 && envelope.optJSONObject("data") != null) {
          Object value = envelope.getJSONObject("data").opt("version");
          if (value instanceof String) version = ((String) value).trim();
        }
      } catch (Exception ignored) {
        // Version check failures are ignored.
      }
      String found = version;
      ui.post(() -> {
        // Back on the UI thread. An empty result means the check found nothing.
        checking = false;
        if (!destroyed && !found.isEmpty()) observedVersion(found);
      });
    });
  }

  void observedVersion(String version) {
    if (destroyed || updates == null || promptOpen || updates.refreshing
        || updates.needsClean()) return;
    // observe reports whether the version changed.
    boolean changed = updates.observe(version);
    if (updates.installed.isEmpty() && !loading && status.getVisibility() != View.VISIBLE) {
      persist(updates.loaded());
    }
    if (!changed) return;
    promptOpen = true;
    // Bumping attempt and clearing loading discard in-flight load callbacks while the prompt is
    // shown.
    attempt++;
    loading = false;
    finished = false;
    releaseExternal(false);
    media.cancelChooser();
    if (web != null) {
      web.setEnabled(false);
      web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    // Accepting records the version and then clears the caches and reconnects.
    status.updateAvailable(() -> {
      promptOpen = false;
      updates.accept(version);
      clearAndReconnect();
    });
    status.bringToFront();
    // Stops the intro so it cannot complete behind the prompt.
    cancelWelcome();
  }

  @Override void navigateBack() {
    // && binds tighter than ||, so the updates checks apply only when updates exists. Back
    // navigation is ignored during the intro, the prompt, a refresh or a pending clean.
    if (welcomeStarted || promptOpen || updates != null
        && (updates.refreshing || updates.needsClean())) return;
    super.navigateBack();
  }

  @Override boolean mainScreen() { return true; }

  @Override protected void onResume() {
    super.onResume();
    // On resume, checks at most once every 60 seconds.
    if (System.currentTimeMillis() - checkedAt > 60_000L) checkVersion();
  }

  @Override public void onRequestPermissionsResult(
      int code, String[] names, int[] grants) {
    super.onRequestPermissionsResult(code, names, grants);
    if (notifications != null) notifications.permissions(code);
  }

  @Override protected void onDestroy() {
    // Queued store writes still finish, while network.shutdownNow interrupts a running check.
    if (storage != null) storage.close();
    if (bridge != null) bridge.dispose();
    if (notifications != null) notifications.dispose();
    network.shutdownNow();
    super.onDestroy();
  }
}
