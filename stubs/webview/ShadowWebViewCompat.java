// Stand-in for the Android System WebView's message and script hooks (androidx.webkit.WebViewCompat).
// It keeps each WebView's message listeners and document-start scripts, so that whoever plays the
// page can post as the page would and see what the page would run. It answers nothing itself.
package webview;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    /** One document-start script with the origin rules it was added for. */
    public static final class Script {
        public final String source;
        public final Set<String> origins;

        Script(String source, Set<String> origins) {
            this.source = source;
            this.origins = origins;
        }
    }

    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners =
            new WeakHashMap<>();
    private static final Map<WebView, List<Script>> scripts = new WeakHashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        // Origin rules are ignored here; a real WebView delivers messages only from matching
        // origins.
        listeners.computeIfAbsent(view, key -> new HashMap<>()).put(name, listener);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String source,
            Set<String> origins) {
        Script script = new Script(source, origins);
        List<Script> list = scripts.computeIfAbsent(view, key -> new ArrayList<>());
        // The script is only recorded and never runs, unlike a real WebView.
        list.add(script);
        return () -> list.remove(script);
    }

    public static WebViewCompat.WebMessageListener listener(WebView view, String name) {
        Map<String, WebViewCompat.WebMessageListener> named = listeners.get(view);
        return named == null ? null : named.get(name);
    }

    public static List<Script> scripts(WebView view) {
        return scripts.getOrDefault(view, new ArrayList<>());
    }

    @Resetter
    public static void reset() {
        listeners.clear();
        scripts.clear();
    }
}
