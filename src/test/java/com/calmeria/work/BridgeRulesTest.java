package com.calmeria.work;

import static com.calmeria.work.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What NativeBridge serves, drops or refuses, and the notification arguments it hands on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    @Test
    public void callsOutOfOrderOrForAnotherSessionOrPageAreDropped() throws Exception {
        Page page = new Page();
        page.ready();
        String session = page.hello();
        page.send(session, "3", "storageKeys", json());
        page.send(session, "2", "storageKeys", json());
        page.send(session, "4", "storageKeys", null);
        page.send(session + "x", "5", "storageKeys", json());
        page.send(session, "x6", "storageKeys", json());
        page.post(json("channel", "gtx-media-v2", "action", "storageKeys", "pageId", "other-page-1",
                "session", session, "id", "7", "payload", json()));
        page.send(session, "4", "storageKeys", json());
        page.await("4");
        Page.idle(100);
        assertEquals(2, page.calls("_receive").size());
        assertNull(page.result("2"));

        assertEquals(session, page.hello());
        page.post(json("channel", "gtx-media-v2", "action", "hello", "pageId", "other-page-1"));
        assertNotEquals(session, page.calls("_connect").get(2).getString(0));
    }

    @Test
    public void mediaCallsShareOneSlotAndCheckTheirArguments() throws Exception {
        Page page = new Page();
        page.ready();
        assertEquals("PHOTO_COUNT", page.call("pickImages", json("maximum", 2.5)).getString("code"));
        assertEquals("PHOTO_COUNT", page.call("pickImages", json("maximum", "2")).getString("code"));
        assertEquals("不支持的相册操作", page.call("deleteImage", json()).getString("error"));
        page.send("pickImages", json("maximum", 1));
        JSONObject busy = page.call("saveImage", json("url", "https://example.org/a.png"));
        assertEquals("BUSY", busy.getString("code"));
        assertEquals(0, page.call("storageKeys", json()).getJSONArray("value").length());
    }

    @Test
    public void notificationArgumentsAreCheckedBeforePosting() throws Exception {
        Page page = new Page();
        page.ready();
        for (JSONObject bad : new JSONObject[] {
                json("title", JSONObject.NULL, "content", "c"),
                json("title", "t", "content", " "),
                json("title", "t".repeat(65), "content", "c"),
                json("title", "t", "content", "c".repeat(257)),
                json("title", "t", "content", "c\u0007"),
                json("title", "t", "content", "c", "id", "a.b")}) {
            assertEquals("NOTIFICATION_ARGUMENT", page.call("notify", bad).getString("code"));
        }
        assertEquals("通知编号无效", page.call("cancelNotification", json("id", "")).getString("error"));
    }
}
