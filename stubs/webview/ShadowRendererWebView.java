// Stand-in for the Android System WebView's renderer behind android.webkit.WebView. Robolectric's
// ShadowWebView keeps only the last evaluated script and never draws a frame; this one keeps every
// script with its callback, for whoever plays the page to answer, and completes a visual state
// callback on the main looper, as a renderer does once the frame is drawn.
package webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    /** One evaluateJavascript call: the script and the callback that waits for its value. */
    public static final class Evaluation {
        public final String script;
        public final ValueCallback<String> callback;

        Evaluation(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    private final List<Evaluation> evaluations = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluations.add(new Evaluation(script, callback));
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Completes on the next main-looper turn with nothing drawn, whereas a real WebView waits
        // until its current content is ready to draw.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    public List<Evaluation> evaluations() {
        return evaluations;
    }
}
