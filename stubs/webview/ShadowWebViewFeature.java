// Stand-in for the Android System WebView's feature list (androidx.webkit.WebViewFeature): the
// Chromium provider that answers it on a phone is the host's part that Robolectric lacks. It
// reports the two features the app relies on, web message listeners and document-start scripts.
package webview;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Every other feature reads as unsupported, whatever a real WebView offers.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
