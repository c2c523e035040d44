/*
 * Drives MainActivity end to end through the Page helper, which creates the activity, reports the
 * page ready, posts page messages and returns the scripts and bridge calls it has seen.
 * Robolectric shadows supply the WebView, content resolver, permissions, and the notification and
 * download managers. A test that needs network replies fills the site map before Page.site starts
 * a MockWebServer, and the After hook shuts the server down only if one was started. Small helpers
 * build version replies, read the stored app version, pull nonces out of evaluated scripts by
 * regex, and encode blank PNGs for the picker and gallery tests.
 */
package com.calmeria.work;

import static com.calmeria.work.Page.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webview.ShadowWebViewCompat;

/** One test for each of the app's jobs, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Path-to-response map given to Page.site; only tests that start a server fill it.
     */
    private final Map<String, MockResponse> site = new HashMap<>();
    private MockWebServer server;

    @After
    public void stopSite() throws Exception {
        // The field stays null when the test never called Page.site.
        if (server != null) server.shutdown();
    }

    private static MockResponse version(String value) {
        // Builds a reply shaped {code:0,data:{version:…}}, the form of the version endpoint's
        // answer that the activity compares with the stored version.
        return new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":\"" + value + "\"}}");
    }

    /**
     * Returns appVersion from the MainActivity preferences, or an empty string when nothing is
     * stored yet.
     */
    private static String storedVersion() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("appVersion", "");
    }

    /**
     * Returns group 1 from the last script that matches, so later scripts win over earlier ones,
     * or null when none match; the pattern must define a capture group.
     */
    private static String find(String pattern, List<String> scripts) {
        Matcher found = null;
        for (String script : scripts) {
            Matcher matcher = Pattern.compile(pattern).matcher(script);
            if (matcher.find()) found = matcher;
        }
        return found == null ? null : found.group(1);
    }

    /**
     * Compresses a freshly created ARGB_8888 bitmap of the given size to PNG bytes, at quality
     * 100.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void launchRevealsThePageAndReconnectsOnceBeforeTheErrorScreen() {
        Page page = new Page();
        // Before ready, the status overlay shows the connecting text and the entry URL has already
        // been loaded.
        assertTrue(Page.texts(page.activity.status).contains("正在连接工作台"));
        assertEquals(Policy.ENTRY, shadowOf(page.activity.web).getLastLoadedUrl());
        // Takes the second script registered through ShadowWebViewCompat; it is limited to
        // Policy.ORIGIN and defines window.GTXNativeMedia.
        ShadowWebViewCompat.Script adapter = ShadowWebViewCompat.scripts(page.activity.web).get(1);
        assertEquals(Set.of(Policy.ORIGIN), adapter.origins);
        assertTrue(adapter.source.contains("window.GTXNativeMedia"));
        // Reporting ready hides the overlay and enables the WebView.
        page.ready();
        assertEquals(View.GONE, page.activity.status.getVisibility());
        assertTrue(page.activity.web.isEnabled());

        Page failing = new Page();
        WebView first = failing.activity.web;
        // A main-frame error on the first load triggers one quiet reconnect: after idling, a new
        // WebView replaces the old one and the error screen is not shown.
        shadowOf(first).getWebViewClient().onReceivedError(first, Page.mainFrame(first.getUrl()), null);
        Page.idle(600);
        WebView second = failing.activity.web;
        assertNotSame(first, second);
        assertFalse(Page.texts(failing.activity.status).contains("暂时无法连接"));
        // A second main-frame error goes straight to the error screen. Its reconnect button builds
        // another WebView, loads the entry URL again and shows the connecting text.
        shadowOf(second).getWebViewClient().onReceivedError(second, Page.mainFrame(second.getUrl()), null);
        assertTrue(Page.texts(failing.activity.status).contains("暂时无法连接"));
        Page.click(failing.activity.status, "重新连接");
        assertNotSame(second, failing.activity.web);
        assertEquals(Policy.ENTRY, shadowOf(failing.activity.web).getLastLoadedUrl());
        assertTrue(Page.texts(failing.activity.status).contains("正在连接工作台"));
    }

    @Test
    public void versionUpdateCleansTheCacheReloadsAndStoresTheNewVersion() throws Exception {
        // On the first launch the version read after ready is stored; Page.until waits for that,
        // because the store happens asynchronously.
        site.put("/api/version", version("A"));
        server = Page.site(site);
        Page first = new Page();
        first.ready();
        Page.until(() -> "A".equals(storedVersion()));

        // The server now reports B against the stored A, so the next launch shows the new-version
        // prompt.
        site.put("/api/version", version("B"));
        Page later = new Page();
        Page.until(() -> Page.texts(later.activity.status).contains("发现新版本"));
        Page.click(later.activity.status, "确定");
        // Confirming the prompt evaluates __gtxNativeClearResources with a nonce, and the page
        // answers on gtx-cache-cleared with that same nonce and ok true.
        String nonce = find("__gtxNativeClearResources\\(\"([^\"]+)\"\\)", later.scripts());
        WebView old = later.activity.web;
        later.post(json("channel", "gtx-cache-cleared", "nonce", nonce, "ok", true));
        // The answer swaps in a new WebView, which loads the entry URL with a __gtx_reload
        // parameter and Cache-Control no-cache, no-store.
        assertNotSame(old, later.activity.web);
        assertTrue(shadowOf(later.activity.web).getLastLoadedUrl()
                .startsWith(Policy.ENTRY + "&__gtx_reload="));
        assertEquals("no-cache, no-store",
                shadowOf(later.activity.web).getLastAdditionalHttpHeaders().get("Cache-Control"));
        // B is stored only after the reloaded page reports ready, so until then A stays in place.
        assertEquals("A", storedVersion());
        later.ready();
        assertEquals("B", storedVersion());
    }

    @Test
    public void welcomeIntroIsSavedOnceCompleteWithTheCurrentNonce() throws Exception {
        Page page = new Page();
        page.ready();
        // The nonce is taken from the script that starts the intro. A welcome-complete message
        // with any other nonce is ignored and leaves welcomeSeen false.
        String nonce = find("__gtxWelcomeNonce=\"([^\"]+)\";[^\n]*GTXLoginMotion.startIntro\\(\\)",
                page.scripts());
        page.post(json("channel", "gtx-shell", "action", "welcome-complete", "nonce", "stale"));
        Page.idle(100);
        assertFalse(page.activity.localStore().welcomeSeen());
        page.post(json("channel", "gtx-shell", "action", "welcome-complete", "nonce", nonce));
        // With the matching nonce, the activity's latest script calls GTXLoginMotion.acknowledge()
        // and welcomeSeen is recorded, so the next launch never evaluates startIntro().
        Page.until(() -> page.scripts().get(page.scripts().size() - 1)
                .endsWith("GTXLoginMotion.acknowledge();"));
        assertTrue(page.activity.localStore().welcomeSeen());

        Page next = new Page();
        next.ready();
        assertFalse(String.join("", next.scripts()).contains("startIntro()"));
    }

    @Test
    public void bridgeSessionOrdersCallsAndSlicesLargeResults() throws Exception {
        Page page = new Page();
        page.ready();
        String session = page.hello();
        // The hello handshake returns a session token of 72 characters.
        assertEquals(72, session.length());
        // The second argument of the first _connect call is the capability object, which includes
        // storage and openLink.
        JSONObject capabilities = page.calls("_connect").get(0).getJSONObject(1);
        assertTrue(capabilities.getBoolean("storage") && capabilities.getBoolean("openLink"));

        page.send(session, "1", "storageSet", json("key", "a", "value", "b"));
        page.await("1");
        // The first completed call is also announced through _event, whose fourth argument carries
        // the received-operation text.
        JSONArray event = page.calls("_event").get(0);
        assertEquals("手机 App 已收到操作", event.getString(3));
        int receives = page.calls("_receive").size();
        // Reusing id 1 in the same session is dropped, so no new _receive call arrives.
        page.send(session, "1", "storageGet", json("key", "a"));
        Page.idle(100);
        assertEquals(receives, page.calls("_receive").size());

        // 600 keys of 100 zero-padded digits each are written straight to the store; together with
        // key a from above they make 601, which is too large for a single _receive call.
        for (int i = 0; i < 600; i++) {
            page.activity.localStore().execute("storageSet",
                    json("key", String.format("%0100d", i), "value", i));
        }
        page.send(session, "2", "storageKeys", json());
        assertEquals(601, page.await("2").getJSONArray("value").length());
        List<JSONArray> slices = page.calls("_receive");
        slices = slices.subList(receives, slices.size());
        assertTrue(slices.size() > 1);
        // Each slice carries its index as the fourth argument and a last flag as the sixth, and
        // that flag is true only on the final slice.
        for (int i = 0; i < slices.size(); i++) {
            assertEquals(i, slices.get(i).getInt(3));
            assertEquals(i == slices.size() - 1, slices.get(i).getBoolean(5));
        }
    }

    @Test
    public void localStorageServesThePageByNamespace() throws Exception {
        Page page = new Page();
        page.ready();
        // Keys are scoped by namespace and listed sorted, since count comes before draft though it
        // was written later.
        page.call("storageSet", json("namespace", "work", "key", "draft", "value", "草稿"));
        page.call("storageSet", json("namespace", "work", "key", "count", "value", 3));
        assertEquals("草稿", page.call("storageGet",
                json("namespace", "work", "key", "draft")).get("value"));
        assertEquals("[\"count\",\"draft\"]", page.call("storageKeys",
                json("namespace", "work")).getJSONArray("value").toString());
        assertTrue(page.call("storageRemove", json("namespace", "work", "key", "draft"))
                .getJSONObject("value").getBoolean("removed"));
        assertEquals(1, page.call("storageClear", json("namespace", "work"))
                .getJSONObject("value").getInt("removed"));
        assertEquals(0, page.call("storageKeys", json("namespace", "work"))
                .getJSONArray("value").length());
        // A key containing a space is refused with STORAGE_ARGUMENT.
        assertEquals("STORAGE_ARGUMENT", page.call("storageGet", json("key", "bad key"))
                .getString("code"));
    }

    @Test
    public void notificationsAskPostCancelAndOpenSettings() throws Exception {
        Page page = new Page();
        page.ready();
        // Without the runtime permission the status reads denied, and canRequest says a request
        // can still be made.
        JSONObject status = page.call("notificationStatus", json()).getJSONObject("value");
        assertEquals("denied", status.getString("status"));
        assertTrue(status.getBoolean("canRequest"));

        // The request call stays pending until onRequestPermissionsResult. The grant is set on the
        // application shadow first, so the answer then reports enabled.
        String asked = page.send("requestNotificationPermission", json());
        ShadowActivity.PermissionsRequest request =
                shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {0});
        assertTrue(page.await(asked).getJSONObject("value").getBoolean("enabled"));

        // The posted notification is tagged gtx.local. plus the page's id, and cancelNotification
        // with the same id removes it.
        JSONObject posted = page.call("notify", json("id", "n1", "title", "任务", "content", "已完成"))
                .getJSONObject("value");
        assertEquals("active", posted.getString("delivery"));
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        assertEquals("gtx.local.n1", shadowOf(manager).getActiveNotifications()[0].getTag());
        page.call("cancelNotification", json("id", "n1"));
        assertEquals(0, shadowOf(manager).getActiveNotifications().length);

        // openNotificationSettings starts the system's app notification settings screen.
        page.call("openNotificationSettings", json());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void linksGoToThePageContainerTheInAppBrowserOrOtherApps() throws Exception {
        Page page = new Page();
        page.ready();
        // A link under Policy.ORIGIN stays in the page: the activity evaluates a
        // GTXPageContainer.open script with the quoted URL and creates no in-app browser.
        page.call("openLink", json("url", Policy.ORIGIN + "/about.html"));
        assertTrue(page.scripts().contains("window.GTXPageContainer&&GTXPageContainer.open("
                + JSONObject.quote(Policy.ORIGIN + "/about.html") + ");"));
        assertNull(page.activity.externalBrowser);

        // An https link elsewhere opens the in-app browser, while the system-browser shell action
        // starts a browsable ACTION_VIEW intent instead.
        page.call("openLink", json("url", "https://example.org/a"));
        assertTrue(page.activity.externalBrowser.isVisible());

        page.post(json("channel", "gtx-shell", "action", "system-browser", "url", "https://example.org/b"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/b", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        WebView web = page.activity.web;
        // A mailto: navigation is overridden and handed to another app through an intent carrying
        // the same URI.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@b.example"));
        assertEquals("mailto:a@b.example", shadowOf(page.activity).getNextStartedActivity().getDataString());

        // A javascript: URL is refused with the invalid-link error.
        JSONObject refused = page.call("openLink", json("url", "javascript:alert(1)"));
        assertEquals("链接地址无效，请检查后重试", refused.getString("error"));
    }

    @Test
    public void inAppBrowserRevealsPaintedPagesAndRetriesFailures() throws Exception {
        Page page = new Page();
        page.ready();
        String url = "https://example.org/a";
        page.call("openLink", json("url", url));
        ExternalBrowser browser = page.activity.externalBrowser;
        // While it loads, the in-app browser covers its page and the main WebView is disabled.
        assertTrue(browser.isCoveringPage());
        assertFalse(page.activity.web.isEnabled());

        WebView web = browser.web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Start, title and finish, followed by 200 ms of idle time, reveal the page; the header
        // then shows both the title and the host.
        client.onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "示例");
        client.onPageFinished(web, url);
        Page.idle(200);
        assertFalse(browser.isCoveringPage());
        assertTrue(web.isEnabled());
        List<String> header = Page.texts(page.activity.stage);
        assertTrue(header.contains("示例") && header.contains("example.org"));

        String next = "https://example.org/b";
        client.onPageStarted(web, next, null);
        // A main-frame error sets the error state; retry clears it and loads the failed URL again.
        client.onReceivedError(web, Page.mainFrame(next), null);
        assertTrue(browser.hasError());
        Page.click(page.activity.stage, "重试");
        assertFalse(browser.hasError());
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        // After 45 s with no finish, the slow-loading message appears, and ↗ hands the current URL
        // to another app.
        Page.idle(45000);
        assertTrue(Page.texts(page.activity.stage).contains("网页加载时间较长，请检查网络后重试。"));
        Page.click(page.activity.stage, "↗");
        assertEquals(next, shadowOf(page.activity).getNextStartedActivity().getDataString());

        // × hides the browser and enables the main WebView again.
        Page.click(page.activity.stage, "×");
        assertFalse(browser.isVisible());
        assertTrue(page.activity.web.isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickImagesReturnsDataUrlsWithinTheMaximum() throws Exception {
        Page page = new Page();
        page.ready();
        // Each of the three content URIs serves a 40x30 PNG.
        for (String uri : new String[] {"content://photos/1", "content://photos/2", "content://photos/3"}) {
            shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(
                    Uri.parse(uri), () -> new ByteArrayInputStream(png(40, 30)));
        }
        // pickImages opens a chooser. Two images within the maximum of 2 come back as two entries,
        // each with a base64 PNG data URL.
        String id = page.send("pickImages", json("maximum", 2));
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK,
                Page.images("content://photos/1", "content://photos/2"));
        JSONArray photos = page.await(id).getJSONArray("value");
        assertEquals(2, photos.length());
        assertTrue(photos.getJSONObject(1).getString("dataUrl").startsWith("data:image/png;base64,"));

        // Three images against a maximum of 2 answer PHOTO_COUNT.
        String three = page.send("pickImages", json("maximum", 2));
        chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK,
                Page.images("content://photos/1", "content://photos/2", "content://photos/3"));
        assertEquals("PHOTO_COUNT", page.await(three).getString("code"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageWritesTheGalleryAndNotifies() throws Exception {
        // A 20x20 PNG is served under Policy.ORIGIN, and the notification permission is granted
        // before saving so a notice can be posted.
        site.put("/img.png", new MockResponse().setBody(new Buffer().write(png(20, 20))));
        server = Page.site(site);
        Page page = new Page();
        page.ready();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject saved = page.call("saveImage", json("url", Policy.ORIGIN + "/img.png"))
                .getJSONObject("value");
        assertTrue(saved.getBoolean("saved"));
        assertTrue(saved.getJSONObject("notification").getBoolean("posted"));
        // The first MediaStore insert places the image under Pictures/CalmeRia.
        assertEquals("Pictures/CalmeRia", shadowOf(page.activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        assertEquals("图片已保存", shadowOf(manager).getAllNotifications().get(0)
                .extras.getString("android.title"));

        // An http address is refused before any request is made, so the server count stays the
        // same.
        int requests = server.getRequestCount();
        JSONObject refused = page.call("saveImage", json("url", "http://www.portal.example/img.png"));
        assertEquals("此图片地址不支持保存", refused.getString("error"));
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void fileInputsOfferTheCameraAndHandBackUris() throws Exception {
        Page page = new Page();
        page.ready();
        // A camera activity that can be resolved makes the chooser offer ACTION_IMAGE_CAPTURE as
        // its first initial intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(page.activity.web).getWebChromeClient();
        // Each slot records what one page callback received.
        Uri[][] chosen = new Uri[2][];
        chrome.onShowFileChooser(page.activity.web, value -> chosen[0] = value, params);
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Intent offered = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, offered.getAction());
        // RESULT_OK with two URIs hands both URIs to the callback, in the order they were given.
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK,
                Page.images("content://files/1", "content://files/2"));
        assertEquals(Uri.parse("content://files/2"), chosen[0][1]);

        // The slot is preset to an empty array, so the check proves that the cancel delivered null
        // rather than leaving the slot untouched.
        chosen[1] = new Uri[0];
        chrome.onShowFileChooser(page.activity.web, value -> chosen[1] = value, params);
        chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen[1]);
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithCookies() {
        Page page = new Page();
        page.ready();
        // The cookie set for the URL and the listener's user agent travel as request headers. The
        // file name comes from the Content-Disposition, and the file lands under Download.
        String url = Policy.ORIGIN + "/files/report.pdf";
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(page.activity.web).getDownloadListener().onDownloadStart(
                url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = page.activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        var request = shadowOf(shadowOf(manager).getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("Cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "Agent/1")));
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheBrowserThenThePageContainerButNotThePrompt() throws Exception {
        // Marks the welcome as seen so no intro runs. The key is app: plus WELCOME_KEY, the prefix
        // LocalStore uses for its default namespace.
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalStore.FILE, 0).edit()
                .putString("app:" + LocalStore.WELCOME_KEY, "1").commit();
        Page page = new Page();
        page.ready();
        String url = "https://example.org/a";
        page.call("openLink", json("url", url));
        WebView web = page.activity.externalBrowser.web;
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Page.idle(200);
        // Back from an in-page anchor stays in the same document, so the page stays live.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "#part");
        // With two history entries that differ only by a fragment, back goes back inside the
        // browser and keeps it enabled.
        page.activity.onBackPressed();
        assertTrue(web.isEnabled());
        Page.idle(300);
        // The next back closes the browser, and the one after that evaluates a script asking
        // GTXPageContainer to go back.
        page.activity.onBackPressed();
        assertFalse(page.activity.externalBrowser.isVisible());
        page.activity.onBackPressed();
        String last = page.scripts().get(page.scripts().size() - 1);
        assertTrue(last.startsWith("if(!(window.GTXPageContainer&&GTXPageContainer.back()))"));

        // A stored A against a served B brings up the version prompt, and pressing back while it
        // shows evaluates no script.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0)
                .edit().putString("appVersion", "A").commit();
        site.put("/api/version", version("B"));
        server = Page.site(site);
        Page prompted = new Page();
        Page.until(() -> Page.texts(prompted.activity.status).contains("发现新版本"));
        int scripts = prompted.scripts().size();
        prompted.activity.onBackPressed();
        assertEquals(scripts, prompted.scripts().size());
    }

    @Test
    public void pageDialogsConfirmOrCancelTheirResult() {
        Page page = new Page();
        page.ready();
        WebChromeClient chrome = shadowOf(page.activity.web).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // For an alert, the positive button confirms the JsResult.
        chrome.onJsAlert(page.activity.web, Policy.ENTRY, "已提交", new JsResult(r -> confirmed[0] = r.getResult()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已提交", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle(0);
        assertTrue(confirmed[0]);

        JsResult question = new JsResult(r -> { });
        // For a confirm, the negative button cancels the JsResult.
        chrome.onJsConfirm(page.activity.web, Policy.ENTRY, "确定删除？", question);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Page.idle(0);
        assertTrue(shadowOf(question).wasCancelled());
    }
}
