package com.calmeria.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules for what may cross from the website into native code, and the version states. */
public class PolicyTest {

    @Test
    public void webAcceptsOnlyPlainHttpAndHttpsAddressesWithAHost() {
        assertEquals("example.org", Policy.web("http://example.org/a?b=1").getHost());
        for (String bad : new String[] {null, "ftp://example.org/", "javascript:alert(1)",
                "https://user@example.org/", "https:///path", "https://example.org/a b",
                "https://example.org/a\\b", "https://example.org/\u0001",
                "https://example.org/" + "a".repeat(8200)}) {
            IllegalArgumentException error =
                    assertThrows(IllegalArgumentException.class, () -> Policy.web(bad));
            assertEquals("链接地址无效，请检查后重试", error.getMessage());
        }
    }

    @Test
    public void trustedIsHttpsOnTheSiteHostOnItsDefaultPort() {
        assertTrue(Policy.trusted("https://WWW.portal.example/x"));
        assertTrue(Policy.trusted("https://www.portal.example:443/x"));
        assertFalse(Policy.trusted("https://www.portal.example:8443/x"));
        assertFalse(Policy.trusted("http://www.portal.example/x"));
        assertFalse(Policy.trusted("https://portal.example/x"));
        assertFalse(Policy.trusted("not a url"));
    }

    @Test
    public void imageSourceSendsCredentialsOnlyToTheAssetRoute() {
        Policy.imageSource("https://cdn.example.org/a.png", "");
        Policy.imageSource("https://www.portal.example/api/desktop/asset?id=1", "Bearer abc.DEF-1");
        assertEquals("此图片地址不支持保存", assertThrows(IllegalArgumentException.class,
                () -> Policy.imageSource("http://cdn.example.org/a.png", "")).getMessage());
        for (String[] bad : new String[][] {
                {"https://cdn.example.org/api/desktop/asset?id=1", "Bearer abc"},
                {"https://www.portal.example/api/other?id=1", "Bearer abc"},
                {"https://www.portal.example/api/desktop/asset", "Bearer abc"},
                {"https://www.portal.example/api/desktop/asset?id=1", "Basic abc"},
                {"https://www.portal.example/api/desktop/asset?id=1", "Bearer a b"}}) {
            assertEquals("图片下载地址无效，请刷新后重试", assertThrows(IllegalArgumentException.class,
                    () -> Policy.imageSource(bad[0], bad[1])).getMessage());
        }
    }

    @Test
    public void internalPagesAreTheSiteOwnPagesOnly() {
        assertTrue(Policy.internalPage("https://www.portal.example"));
        assertTrue(Policy.internalPage("https://www.portal.example/"));
        assertTrue(Policy.internalPage("https://www.portal.example/announcement.html?id=2"));
        assertFalse(Policy.internalPage("https://www.portal.example/api/version"));
        assertFalse(Policy.internalPage("https://example.org/about.html"));
        assertTrue(Policy.sameDocument("https://a.example/x#one", "https://a.example/x#two"));
        assertFalse(Policy.sameDocument("https://a.example/x", null));
    }

    @Test
    public void pageAndNotificationIdsKeepTheirShapes() {
        assertTrue(Policy.pageId("abc-1234"));
        assertFalse(Policy.pageId("abc-123"));
        assertFalse(Policy.pageId("a".repeat(91)));
        assertFalse(Policy.pageId("abc_12345"));
        assertTrue(Policy.notificationId("image_1-a"));
        assertFalse(Policy.notificationId(""));
        assertFalse(Policy.notificationId("a".repeat(65)));
        assertFalse(Policy.notificationId("a.b"));
    }

    @Test
    public void updateStateTakesTheFirstVersionAndKeepsAPendingOneUntilLoaded() {
        UpdateState first = new UpdateState("");
        assertFalse(first.observe("A"));
        assertEquals("A", first.loaded());

        UpdateState later = new UpdateState("A");
        assertFalse(later.observe("A"));
        assertEquals("", later.loaded());
        assertEquals("A", later.installed);
        assertTrue(later.observe("B"));
        later.accept("B");
        assertFalse(later.observe("C"));
        later.failed();
        assertTrue(later.needsClean() && !later.refreshing);
        assertEquals("B", later.loaded());
        assertFalse(later.needsClean());
        assertEquals("B", later.installed);
    }
}
