package com.calmeria.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test for each of the app's jobs, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static WebResourceRequest mainFrame(WebView web) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(web.getUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    @Test
    public void launchRevealsThePageAndReconnectsOnceBeforeTheErrorScreen() {
        Page page = new Page();
        assertTrue(Page.texts(page.activity.status).contains("正在连接工作台"));
        assertEquals(Policy.ENTRY, shadowOf(page.activity.web).getLastLoadedUrl());
        page.ready();
        assertEquals(View.GONE, page.activity.status.getVisibility());
        assertTrue(page.activity.web.isEnabled());

        Page failing = new Page();
        WebView first = failing.activity.web;
        shadowOf(first).getWebViewClient().onReceivedError(first, mainFrame(first), null);
        Page.idle(600);
        WebView second = failing.activity.web;
        assertNotSame(first, second);
        assertFalse(Page.texts(failing.activity.status).contains("暂时无法连接"));
        shadowOf(second).getWebViewClient().onReceivedError(second, mainFrame(second), null);
        assertTrue(Page.texts(failing.activity.status).contains("暂时无法连接"));
        Page.idle(600);
        assertEquals(second, failing.activity.web);
        clickText(failing.activity.status, "重新连接");
        assertNotSame(second, failing.activity.web);
        assertEquals(Policy.ENTRY, shadowOf(failing.activity.web).getLastLoadedUrl());
        assertTrue(Page.texts(failing.activity.status).contains("正在连接工作台"));
    }

    static void clickText(View root, String text) {
        View found = find(root, text);
        assertTrue(text, found != null && found.performClick());
        Page.idle(0);
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof android.widget.TextView item && text.contentEquals(item.getText())) return view;
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
