/*
 * Stands in for the web page and the person around MainActivity in Robolectric tests. It builds
 * the activity, answers the scripts the app evaluates through ShadowRendererWebView, and posts
 * page messages through the GTXAndroid listener that ShadowWebViewCompat kept. A call goes out as
 * a hello followed by an action message. The app answers by evaluating _connect and _receive
 * scripts, which calls() parses back into argument arrays and result() joins into one JSON answer.
 * Because the app's work reaches the paused main looper, every step idles it, and await polls
 * until the answer is complete.
 */
package com.calmeria.work;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import webview.ShadowRendererWebView;
import webview.ShadowWebViewCompat;

/** Plays the workbench page for MainActivity, as the site and its scripts would. */
final class Page {
    final MainActivity activity;
    final String pageId = "test-page-0001";
    /**
     * Evaluation does not override equals, so this set holds each evaluation by identity; it keeps
     * any script from being answered twice.
     */
    private final Set<ShadowRendererWebView.Evaluation> answered = new HashSet<>();
    /**
     * Call ids count up per Page, so the first call is "1". result() relies on them being unique.
     */
    private int lastId;

    Page() {
        // setup() takes the activity through create, start and resume; idle(0) then runs whatever
        // that posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets work on the app's other threads reach the main looper. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds, which is about 5 seconds of looper time plus real sleeps for
        // the app's threads, and then fails the assertion below.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<ShadowRendererWebView.Evaluation> evaluations(WebView web) {
        // Throws ClassCastException unless ShadowRendererWebView is the shadow configured for
        // WebView.
        return ((ShadowRendererWebView) Shadow.extract(web)).evaluations();
    }

    List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Includes scripts that were already answered, in evaluation order.
        for (ShadowRendererWebView.Evaluation item : evaluations(activity.web)) {
            scripts.add(item.script);
        }
        return scripts;
    }

    /** Answers every unanswered script of the view that contains the text. */
    void answer(WebView web, String containing, String value) {
        // Iterates a copy, because a callback that leads the app to evaluate another script would
        // change the list mid-loop.
        for (ShadowRendererWebView.Evaluation item : new ArrayList<>(evaluations(web))) {
            // Scripts evaluated without a callback cannot be answered, and add returns false for
            // one already answered.
            if (item.callback != null && item.script.contains(containing) && answered.add(item)) {
                // The value must be JSON, as evaluateJavascript delivers it, so a string answer
                // carries its own quotes.
                item.callback.onReceiveValue(value);
            }
        }
    }

    /** Loads, then answers the readiness and paint scripts as a page that is ready. */
    void ready() {
        WebView web = activity.web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        // Only scripts already evaluated are answered. The paint check is answered after the
        // looper has run, so that the app has had its chance to evaluate it.
        answer(web, "__gtxNativeDocumentReady", "\"ready\"");
        idle(80);
        answer(web, "__gtxPainted===true", "true");
        idle(200);
    }

    void post(JSONObject message) {
        WebView web = activity.web;
        // Arrives as a main-frame message from Policy.ORIGIN with no reply proxy. If the app
        // registered no GTXAndroid listener, this throws NullPointerException.
        ShadowWebViewCompat.listener(web, "GTXAndroid").onPostMessage(web,
                new WebMessageCompat(message.toString()), Uri.parse(Policy.ORIGIN), true, null);
        idle(0);
    }

    /** The arguments of each GTXNativeMedia method call that the app evaluated, in order. */
    List<JSONArray> calls(String method) throws Exception {
        List<JSONArray> calls = new ArrayList<>();
        for (String script : scripts()) {
            int start = script.indexOf(")c." + method + "(");
            if (start < 0) continue;
            // Skips ")c.", the method name and "(", that is 3 + length + 1 characters; for
            // _receive that is 12. It cuts at the last ");})()".
            String args = script.substring(start + method.length() + 4, script.lastIndexOf(");})()"));
            // Bracketing the argument list lets it be parsed as a JSON array, so every argument
            // must be a JSON literal.
            calls.add(new JSONArray("[" + args + "]"));
        }
        return calls;
    }

    /** Says hello as native-adapter.js does; returns the session that _connect hands back. */
    String hello() throws Exception {
        post(json("channel", "gtx-media-v2", "action", "hello", "pageId", pageId));
        List<JSONArray> connects = calls("_connect");
        // Takes the newest _connect call, because every hello makes the app evaluate another one.
        return connects.get(connects.size() - 1).getString(0);
    }

    void send(String session, String id, String action, JSONObject payload) throws Exception {
        post(json("channel", "gtx-media-v2", "action", action, "pageId", pageId,
                "session", session, "id", id, "payload", payload));
    }

    /** The call's answer once its last slice arrived, joined in order; null before that. */
    JSONObject result(String id) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (JSONArray call : calls("_receive")) {
            // _receive arguments as used here: index 2 is the call id, 4 is a slice of the
            // answer's JSON text, 5 marks the last slice. For example, slices "{\"a\"" and ":1}"
            // with the last flagged join to {"a":1}.
            if (!call.getString(2).equals(id)) continue;
            joined.append(call.getString(4));
            if (call.getBoolean(5)) return new JSONObject(joined.toString());
        }
        return null;
    }

    /** Sends a call with the next id over the page's session; returns the id. */
    String send(String action, JSONObject payload) throws Exception {
        String id = String.valueOf(++lastId);
        // Every call says hello first, so each call goes over whatever session the app hands back
        // then.
        send(hello(), id, action, payload);
        return id;
    }

    /** Waits for the call's answer. */
    JSONObject await(String id) throws Exception {
        until(() -> {
            try {
                return result(id) != null;
            } catch (Exception error) {
                // BooleanSupplier cannot throw checked exceptions, so parse errors are wrapped and
                // surface from until.
                throw new IllegalStateException(error);
            }
        });
        return result(id);
    }

    JSONObject call(String action, JSONObject payload) throws Exception {
        return await(send(action, payload));
    }

    static void click(View root, String text) {
        View found = find(root, text);
        // performClick returns true only when a click listener ran, so a view without one fails
        // the assertion.
        assertTrue(text, found != null && found.performClick());
        idle(0);
    }

    private static View find(View view, String text) {
        // isShown is false if the view or any ancestor is hidden or detached, so whole hidden
        // subtrees are skipped. The search is depth first and stops at the first exact match.
        if (!view.isShown()) return null;
        if (view instanceof TextView item && text.contentEquals(item.getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A main-frame request for the URL, as the WebView reports a failing one. */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate between key and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /** A chooser's answer that picked the URIs. */
    static Intent images(String... uris) {
        // The first URI starts the clip with an empty label; the caller must pass at least one
        // URI.
        ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** The texts a person sees under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        // Empty texts are left out, and order follows a depth-first walk of the tree.
        if (view instanceof TextView text && text.getText().length() > 0) {
            texts.add(text.getText().toString());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    /**
     * Serves the site on 127.0.0.1:443 (the tests' hosts file names it www.portal.example) with a
     * certificate that this JVM trusts. Paths not in answers get 404.
     */
    static MockWebServer site(Map<String, MockResponse> answers) throws Exception {
        // A new certificate is made on every call and becomes the process-wide default trust, so a
        // server started earlier is no longer trusted by later HttpsURLConnection use.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.portal.example").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes the query string, so answer keys must spell the query too.
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // The caller must shut the server down, or the next call cannot bind port 443.
        return server;
    }
}
