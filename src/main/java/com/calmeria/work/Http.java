/*
 * Fetches a resource over HTTPS into memory, following redirects by hand so each hop is checked by
 * Policy. Each hop must also be https. When authorization is given, the hop must pass the
 * image-source check before the header is sent. One deadline, set from timeout at the start,
 * covers every hop and read, and the byte cap applies both to the declared length and to the bytes
 * actually read. Errors with a defined cause become Failure with a code; transport problems stay
 * IOException.
 */
package com.calmeria.work;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Http {

    private Http() {
    }

    /**
     * An empty authorization sends no header. timeout is in milliseconds and sets both the overall
     * deadline and each connect and read limit, capped at 15 s. For example, 30000 gives 15000 per
     * connect and read, with a deadline 30000 ms away, while 5000 gives 5000 for all three.
     */
    static byte[] get(String location,
                      String authorization,
                      int maxBytes,
                      int timeout)
            throws Exception {
        long deadline =
                SystemClock.elapsedRealtime()
                        + timeout;
        String target = location;
        // At most six requests are made: the first plus five redirects. A sixth redirect ends the
        // loop with the too-many-redirects error.
        for (int jump = 0; jump < 6; jump++) {
            if (Thread.currentThread()
                    .isInterrupted()) {
                throw new IOException(
                        "操作已取消");
            }
            Policy.web(target);
            if (!target.regionMatches(
                    true, 0,
                    "https://",
                    0, 8)) {
                throw new IOException(
                        "不支持不安全的下载地址");
            }
            // The check runs on every hop, so credentials are never sent to a redirect target that
            // fails it.
            if (!authorization.isEmpty()) {
                Policy.imageSource(target,
                        authorization);
            }

            HttpURLConnection request =
                    (HttpURLConnection)
                            new URL(target)
                                    .openConnection();
            // Automatic redirects are off, so each new target goes back through the checks at the
            // top of the loop.
            request.setInstanceFollowRedirects(
                    false);
            request.setUseCaches(false);
            request.setConnectTimeout(
                    Math.min(15000, timeout));
            request.setReadTimeout(
                    Math.min(15000, timeout));
            request.setRequestProperty(
                    "Cache-Control",
                    "no-cache, no-store");
            request.setRequestProperty(
                    "Pragma", "no-cache");
            if (!authorization.isEmpty()) {
                request.setRequestProperty(
                        "Authorization",
                        authorization);
            }
            try {
                int code = request
                        .getResponseCode();
                if (code == 301 || code == 302
                        || code == 303
                        || code == 307
                        || code == 308) {
                    String next = request
                            .getHeaderField(
                                    "Location");
                    if (next == null) {
                        throw new IOException(
                                "下载地址无效");
                    }
                    target = new URL(
                            new URL(target),
                            next).toString();
                    // finally still disconnects this hop before the next one begins.
                    continue;
                }
                if (code != 200) {
                    // The code carries the HTTP status, such as DOWNLOAD_404, and 401 gets a
                    // separate message.
                    throw new Failure(
                            "DOWNLOAD_"
                                    + code,
                            code == 401
                                ? "登录已过期，请重新登录"
                                : "下载失败（"
                                + code
                                + "），请检查网络和图片是否仍可打开");
                }
                // An unknown length is -1 and passes here; read then enforces the cap on the bytes
                // that actually arrive.
                if (request
                        .getContentLength()
                        > maxBytes) {
                    throw new Failure(
                            "IMAGE_SIZE",
                            "文件超过允许的大小");
                }
                try (InputStream input =
                             request
                                     .getInputStream()) {
                    return read(input,
                            maxBytes,
                            deadline);
                }
            } finally {
                request.disconnect();
            }
        }
        throw new IOException(
                "下载地址重定向次数过多");
    }

    /**
     * Interruption and the deadline are checked after each chunk arrives. A read blocked past the
     * deadline is limited only by the connection's read timeout.
     */
    static byte[] read(InputStream input,
                       int maxBytes,
                       long deadline)
            throws Exception {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        byte[] buffer =
                new byte[16 * 1024];
        for (; ; ) {
            int read =
                    input.read(buffer);
            if (read == -1) {
                return
                        output.toByteArray();
            }
            if (Thread.currentThread()
                    .isInterrupted()) {
                throw new IOException(
                        "操作已取消");
            }
            if (SystemClock
                    .elapsedRealtime()
                    > deadline) {
                throw new Failure(
                        "DOWNLOAD_TIMEOUT",
                        "读取图片超时，请重试");
            }
            // The check runs before writing, so the buffer never exceeds maxBytes. For example,
            // with maxBytes 20000, a first chunk of 16384 bytes is kept, and a second chunk of
            // 4000 makes 20384 and throws.
            if (output.size() + read
                    > maxBytes) {
                throw new Failure(
                        "IMAGE_SIZE",
                        "文件超过允许的大小");
            }
            output.write(buffer, 0, read);
        }
    }
}
