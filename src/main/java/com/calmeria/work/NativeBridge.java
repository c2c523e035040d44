/*
 * Admits JSON messages from the page in three stages: a channel check, a "hello" handshake that
 * issues a random session for a page id, and then calls that must carry that session, the same
 * page id and a strictly increasing numeric id. Each admitted call becomes a Request, which is
 * routed to the local store, to notifications or to the media path. The media path is limited to
 * one operation at a time by the busy flag. Requests report back on activity.ui through evaluate.
 * They go inert once reset, dispose, a new page id or a replaced WebView breaks the identity they
 * captured.
 */
package com.calmeria.work;

import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Bridges the website's local actions to native behavior. Requests remain strictly bound to the current visible document.
final class NativeBridge {
    // Delivers one JavaScript result and a success or error promise outcome.
    interface Result {
        void success(Object value);

        void error(Exception exception);

        default void progress(String message) {
        }
    }

    // Carries one native operation and its immutable call identity.
    final class Request implements Result {
        final String id;
        final String key;
        final String owner;
        /**
         * Set by the first finish that passes the active check, so any later success, error or
         * progress on the same request is ignored.
         */
        boolean done;
        /**
         * Marks requests that took the busy slot, so that settling them frees it again.
         */
        boolean media;

        Request(String sessionKey, String pageId, String callId) {
            key = sessionKey;
            owner = pageId;
            id = callId;
        }

        /**
         * A request captures session and page at creation, so a later reset or a hello with
         * another page id makes this false for every older request.
         */
        boolean active() {
            return !disposed
                    && !activity.destroyed
                    && target == activity.web
                    && session.equals(key)
                    && page.equals(owner);
        }

        @Override
        public void progress(final String message) {
            // Runs on activity.ui, where receive and finish also touch the shared session, page
            // and busy fields.
            activity.ui.post(() -> {
                if (active() && !done) {
                    evaluate(owner, "_event", new JSONArray()
                            .put(key)
                            .put(owner)
                            .put(id)
                            .put(message));
                }
            });
        }

        @Override
        public void success(Object value) {
            finish(value, null);
        }

        @Override
        public void error(Exception exception) {
            finish(null, exception);
        }

        // Sends or chunks the result so large raster images never exceed the JavaScript bridge.
        private void finish(final Object value, final Exception exception) {
            activity.ui.post(() -> {
                if (!active() || done) {
                    return;
                }
                // done is set before delivery so a repeated call cannot send twice. busy is
                // released only by requests that claimed it, so a BUSY rejection does not free
                // another request's slot.
                done = true;
                if (media) {
                    busy = false;
                }
                JSONObject result = new JSONObject();
                try {
                    if (exception == null) {
                        result.put("value", value);
                    } else {
                        // A null message falls back to the generic text, and the code comes from
                        // Failure or defaults to NATIVE_ERROR.
                        result.put("error", exception.getMessage() == null
                                ? "操作失败，请重试"
                                : exception.getMessage());
                        result.put("code", exception instanceof Failure
                                ? ((Failure) exception).code
                                : "NATIVE_ERROR");
                    }
                } catch (JSONException error) {
                    // JSONObject.put rejects non-finite doubles, and that checked failure is
                    // rethrown unchecked.
                    throw new IllegalStateException(error);
                }

                chunk(result.toString(), 0, 0);
            });
        }

        // Delivers large results in ordered slices to avoid WebView JavaScript size and memory limits.
        private void chunk(final String payload, final int start, final int index) {
            if (!active()) {
                return;
            }
            // Slices hold 49152 chars. For a 100000-char payload the slices are [0,49152),
            // [49152,98304) and [98304,100000) with indices 0, 1 and 2, and the final flag is true
            // only on index 2.
            int end = Math.min(start + 48 * 1024, payload.length());
            evaluate(owner, "_receive", new JSONArray()
                    .put(key)
                    .put(owner)
                    .put(id)
                    .put(index)
                    .put(payload.substring(start, end))
                    .put(end == payload.length()));
            // Each following slice is queued 2 ms later and rechecks active, so a navigation stops
            // a stream partway through.
            if (end < payload.length()) {
                activity.ui.postDelayed(() -> chunk(payload, end, index + 1), 2L);
            }
        }
    }

    private final MainActivity activity;
    private final WebView target;
    /**
     * Empty until the first hello. An empty session makes receive drop every non-hello call.
     */
    private String session = "";
    private String page = "";
    /**
     * Highest call id accepted in the current session. It is zeroed whenever the session changes.
     */
    private long last;
    /**
     * Held from dispatch of a media action until its request settles.
     */
    private boolean busy;
    private boolean disposed;

    NativeBridge(MainActivity activity, WebView target) {
        this.activity = activity;
        this.target = target;
    }

    // Clears one page session after replacement navigation or destruction.
    void reset() {
        session = "";
        page = "";
        last = 0L;
        busy = false;
    }

    // Makes every late callback and queued request inert during activity teardown.
    void dispose() {
        disposed = true;
        reset();
    }

    // Accepts only the current page, reserves session order, and runs one sensitive operation at a time.
    void receive(JSONObject message) throws JSONException {
        if (disposed
                || !"gtx-media-v2".equals(message.optString("channel"))
                || !Policy.pageId(message.optString("pageId"))) {
            return;
        }

        String action = message.optString("action");
        if ("hello".equals(action)) {
            // A repeated hello from the same page id keeps the session and counter and only
            // resends _connect. A new page id gets a fresh 72-char session made of two UUIDs.
            if (!page.equals(message.optString("pageId"))) {
                page = message.getString("pageId");
                session = UUID.randomUUID().toString() + UUID.randomUUID();
                last = 0L;
            }
            evaluate(page, "_connect", new JSONArray()
                    .put(session)
                    .put(new JSONObject()
                            .put("openLink", true)
                            .put("notifications", true)
                            .put("storage", true)));
            return;
        }

        String callId = message.optString("id");
        String envelopeSession = message.optString("session");
        String pageId = message.optString("pageId");
        // callId must be 1 to 10 digits, so parseLong cannot overflow; "0042" parses to 42.
        if (session.isEmpty()
                || !session.equals(envelopeSession)
                || !page.equals(pageId)
                || !callId.matches("[0-9]{1,10}")) {
            return;
        }
        long value = Long.parseLong(callId);
        // Replays and reordering are dropped. After 5 is accepted, ids 3 and 5 are ignored while 6
        // or 10 pass.
        if (value <= last) {
            return;
        }
        JSONObject payload = message.optJSONObject("payload");
        if (payload == null) {
            return;
        }
        // The counter advances only after the payload check, so a call without a payload does not
        // use up its id.
        last = value;
        Request request = new Request(envelopeSession, pageId, callId);
        // The acknowledgement is queued before dispatch, so it reaches the page ahead of the
        // result.
        request.progress("手机 App 已收到操作");

        // Local store and notification actions skip the busy gate and may run beside a media
        // operation.
        if (LocalStore.ACTIONS.contains(action)) {
            activity.localStore().submit(action, payload, request);
            return;
        }
        if (Policy.NOTIFICATIONS.contains(action)) {
            activity.notifications.handle(action, payload, request);
            return;
        }
        if (busy) {
            request.error(new Failure("BUSY", "正在处理图片，请关闭上一次相册操作后重试"));
            return;
        }

        // The slot is claimed before the action starts. openLink settles at once, which releases
        // the slot through finish.
        busy = true;
        request.media = true;
        try {
            if ("openLink".equals(action)) {
                activity.openBrowser(payload.getString("url"));
                request.success(new JSONObject().put("opened", true));
                return;
            }
            if ("pickImages".equals(action)) {
                // maximum must be an integral number from 1 to 4. For example, 2.0 passes as 2,
                // 2.5 fails because 2.5 != 2, and the string "3" fails the instanceof check.
                Object maximum = payload.opt("maximum");
                if (!(maximum instanceof Number)
                        || ((Number) maximum).doubleValue() != ((Number) maximum).intValue()
                        || ((Number) maximum).intValue() < 1
                        || ((Number) maximum).intValue() > 4) {
                    throw new Failure("PHOTO_COUNT", "选图数量无效");
                }
                activity.media.pick(((Number) maximum).intValue(), request);
                return;
            }
            if ("saveImage".equals(action)) {
                activity.media.save(payload, request);
                return;
            }

            // Unknown actions, a missing url from getString and bad counts all reach
            // request.error, which frees busy because media is already set.
            throw new Failure("NATIVE_ERROR", "不支持的相册操作");
        } catch (Exception exception) {
            request.error(exception);
        }
    }

    // Evaluates a callback only if its page and WebView generation are still current.
    private void evaluate(String pageId, String method, JSONArray arguments) {
        // Only the WebView that is still the activity's current one is driven.
        if (!disposed && target == activity.web) {
            String json = arguments.toString();
            // The page-side guard calls the method only when the origin equals Policy.ORIGIN and
            // GTXNativeMedia is version 2 with the same pageId. The arguments are spliced in by
            // dropping the array brackets, so ["s","p","7"] becomes "s","p","7".
            target.evaluateJavascript("(function(){var c=window.GTXNativeMedia;"
                    + "if(location.origin===" + JSONObject.quote(Policy.ORIGIN)
                    + "&&c&&c.version===2&&c.pageId===" + JSONObject.quote(pageId)
                    + ")c." + method + "(" + json.substring(1, json.length() - 1)
                    + ");})()", null);
        }
    }
}
