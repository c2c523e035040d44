/*
 * Runs Http.get against a MockWebServer that Page.site builds from the site map. Tests can put new
 * paths into the map after the server has started, and those entries are still served. Every call
 * passes a URL under Policy.ORIGIN, a header value, 100 as a size limit and 5000 as its last
 * argument. The checks look at the result, at the Failure code and message thrown, and at the
 * server's own request log. The server is started before each test and shut down after it.
 */
package com.calmeria.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Http.get against the site served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Maps the request path, including any query, to its canned response; the server reads this
     * same map, so entries added mid-test take effect.
     */
    private final Map<String, MockResponse> site = new HashMap<>();
    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = Page.site(site);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * A 302 with a Location header; relative targets such as /b resolve against the hop that sent
     * them.
     */
    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    @Test
    public void redirectsAreFollowedAndEachHopIsCheckedAgain() throws Exception {
        site.put("/a", redirect("/b"));
        site.put("/b", new MockResponse().setBody("done"));
        assertEquals("done", new String(Http.get(Policy.ORIGIN + "/a", "", 100, 5000)));

        site.put("/plain", redirect("http://www.portal.example/b"));
        assertEquals("不支持不安全的下载地址", assertThrows(Exception.class,
                () -> Http.get(Policy.ORIGIN + "/plain", "", 100, 5000)).getMessage());

        site.put("/api/desktop/asset?id=1", redirect("/b"));
        // Recording the count here lets the next check prove exactly one request went out: the
        // asset endpoint's redirect is refused rather than followed.
        int requests = server.getRequestCount();
        assertEquals("图片下载地址无效，请刷新后重试", assertThrows(IllegalArgumentException.class,
                () -> Http.get(Policy.ORIGIN + "/api/desktop/asset?id=1", "Bearer t", 100, 5000))
                .getMessage());
        assertEquals(requests + 1, server.getRequestCount());
        // Discards the earlier requests so that takeRequest returns the asset request, which must
        // carry the Authorization value given to Http.get.
        for (int i = 0; i < requests; i++) server.takeRequest();
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"));

        // Six chained redirects, /loop0 to /loop6, go past the allowed hop count.
        for (int i = 0; i < 6; i++) site.put("/loop" + i, redirect("/loop" + (i + 1)));
        assertEquals("下载地址重定向次数过多", assertThrows(Exception.class,
                () -> Http.get(Policy.ORIGIN + "/loop0", "", 100, 5000)).getMessage());
    }

    @Test
    public void statusAndSizeFailuresCarryTheirCodes() {
        site.put("/login", new MockResponse().setResponseCode(401));
        // A 401 maps to DOWNLOAD_401 with the login-expired text; other statuses keep their
        // number, so a 500 gives DOWNLOAD_500.
        Failure expired = assertThrows(Failure.class,
                () -> Http.get(Policy.ORIGIN + "/login", "", 100, 5000));
        assertEquals("DOWNLOAD_401", expired.code);
        assertEquals("登录已过期，请重新登录", expired.getMessage());
        site.put("/broken", new MockResponse().setResponseCode(500));
        assertEquals("DOWNLOAD_500", assertThrows(Failure.class,
                () -> Http.get(Policy.ORIGIN + "/broken", "", 100, 5000)).code);

        site.put("/big", new MockResponse().setBody("x".repeat(101)));
        assertEquals("IMAGE_SIZE", assertThrows(Failure.class,
                () -> Http.get(Policy.ORIGIN + "/big", "", 100, 5000)).code);
        // The same 101 bytes arrive chunked in 10-byte pieces with no declared length, so the
        // limit has to be counted while the body is read.
        site.put("/stream", new MockResponse().setChunkedBody(new Buffer().writeUtf8("x".repeat(101)), 10));
        assertEquals("IMAGE_SIZE", assertThrows(Failure.class,
                () -> Http.get(Policy.ORIGIN + "/stream", "", 100, 5000)).code);
    }
}
