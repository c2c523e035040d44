/*
 * Bridges the web shell to the phone's gallery, camera, file chooser and download service. pick
 * and chooseHtml each start a system chooser under a fresh request code and a two-minute timeout.
 * result matches that code, collects content URIs, and then either hands them to the WebView
 * callback or, for pick, turns each image into a JPEG or PNG data URL on a single worker thread.
 * save and download first go through withStorage, which on Android 6 to 9 parks one action until
 * permissions is called with the storage code. dispose cancels the chooser, drops any pending
 * storage action and shuts down the worker.
 */
package com.calmeria.work;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Media {
    /**
     * Request code passed to requestPermissions and matched in permissions; it stays fixed, unlike
     * chooser codes, because only one storage request may be pending.
     */
    private static final int STORAGE = 706;
    private final ShellActivity activity;
    /**
     * A single thread means picked images are prepared, and saved images downloaded and written,
     * one after another and off the calling thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Result of a pending pick; it is non-null from pick until result or a cancel clears it, and
     * while it is set a second pick fails with BUSY.
     */
    private NativeBridge.Result chooser;
    /**
     * WebView file chooser callback; every path that clears it first calls onReceiveValue, passing
     * null on cancel.
     */
    private ValueCallback<Uri[]> htmlChooser;
    private NativeBridge.Result storageResult;
    private Runnable storageAction;
    /**
     * Temp capture file under the cache camera directory and its FileProvider URI; they are set
     * only while an HTML chooser that accepts images is open.
     */
    private File cameraFile;
    private Uri cameraUri;
    /**
     * requestSequence starts at 1000, so the first chooser uses code 1001 and each later one the
     * next number; chooserCode returns to 0 after a cancel, so a late result for an old request no
     * longer matches.
     */
    private int maximum, chooserCode, requestSequence = 1000;
    private boolean disposed;

    /**
     * Fires two minutes after a chooser opens if no result has arrived; it ends a pick with
     * GALLERY_TIMEOUT and gives the WebView null.
     */
    private final Runnable chooserTimeout = () -> cancelChooserWith(
            new Failure("GALLERY_TIMEOUT", "等待选图超时，请关闭相册后重新选择"));
    /**
     * Fires 60 seconds after a storage permission request with no answer; it reports
     * PERMISSION_TIMEOUT and frees the slot so withStorage accepts a new request.
     */
    private final Runnable storageTimeout = () -> {
        if (storageResult != null) storageResult.error(
                new Failure("PERMISSION_TIMEOUT", "等待相册权限超时，请完成系统权限选择后重试"));
        storageAction = null;
        storageResult = null;
    };

    Media(ShellActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system picker for up to count images; result reports the outcome later, with
     * progress messages along the way, and only one pick or HTML chooser may be open at once.
     */
    void pick(int count, NativeBridge.Result result) {
        if (chooser != null || htmlChooser != null) {
            result.error(new Failure("BUSY", "请先关闭上一次相册操作"));
            return;
        }
        maximum = count;
        chooser = result;
        chooserCode = ++requestSequence;
        result.progress("正在打开手机相册，请选择图片…");
        var intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), chooserCode);
            // The timeout is posted only after the chooser starts; if startActivityForResult
            // throws, cancelChooserWith reports GALLERY_OPEN and clears the state set above.
            activity.ui.postDelayed(chooserTimeout, 120_000);
        } catch (Exception exception) {
            cancelChooserWith(new Failure("GALLERY_OPEN", "无法打开手机相册，请检查系统相册应用"));
        }
    }

    /**
     * Serves a WebView file input; any chooser already open is cancelled first, so a pending pick
     * gets CANCELLED and an earlier WebView callback gets null.
     */
    void chooseHtml(ValueCallback<Uri[]> callback,
                           WebChromeClient.FileChooserParams params) {
        cancelChooser();
        htmlChooser = callback;
        chooserCode = ++requestSequence;
        try {
            var intent = params.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            boolean image = false;
            for (var type : params.getAcceptTypes())
                image |= type != null && type.startsWith("image/");
            // This local shadows the chooser field; the field stays as cancelChooser left it.
            var chooser = Intent.createChooser(intent, "选择文件");
            if (image) {
                var dir = new File(activity.getCacheDir(), "camera");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建图片缓存");
                cameraFile = File.createTempFile("capture-", ".jpg", dir);
                cameraUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".files", cameraFile);
                var shot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Setting the URI as ClipData lets the read and write grant flags apply to it, so
                // the camera app may write the FileProvider file.
                shot.setClipData(ClipData.newRawUri("CalmeRia", cameraUri));
                // With no camera app, the plain chooser is used; if the page requests capture, the
                // camera intent replaces the chooser entirely, otherwise it becomes an extra
                // choice alongside it.
                if (shot.resolveActivity(activity.getPackageManager()) != null) {
                    if (params.isCaptureEnabled()) chooser = shot;
                    else chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {shot});
                }
            }
            activity.startActivityForResult(chooser, chooserCode);
            activity.ui.postDelayed(chooserTimeout, 120_000);
        } catch (Exception exception) {
            // On failure the callback gets null and any temp file is deleted before the toast is
            // shown.
            cancelChooser();
            Toast.makeText(activity, "无法打开文件选择器，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives activity results; results for other request codes are ignored, and any non-OK
     * result cancels as if the user had backed out.
     */
    void result(int code, int resultCode, Intent data) {
        if (code != chooserCode) return;
        activity.ui.removeCallbacks(chooserTimeout);
        if (resultCode != Activity.RESULT_OK) {
            cancelChooser();
            return;
        }
        var sources = new ArrayList<Uri>();
        // Multiple selections arrive as ClipData and a single one as data; a camera capture with
        // EXTRA_OUTPUT returns neither, so the temp file is used when it holds bytes.
        if (data != null && data.getClipData() != null) {
            for (int index = 0; index < data.getClipData().getItemCount(); ++index)
                sources.add(data.getClipData().getItemAt(index).getUri());
        } else if (data != null && data.getData() != null) {
            sources.add(data.getData());
        } else if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
            sources.add(cameraUri);
        }
        // Only content URIs are kept; null entries and other schemes such as file are dropped,
        // while the FileProvider camera URI passes because it is a content URI.
        for (var iterator = sources.iterator(); iterator.hasNext(); ) {
            var uri = iterator.next();
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
                iterator.remove();
        }
        var web = htmlChooser;
        if (web != null) {
            htmlChooser = null;
            // An empty list becomes null, which the WebView treats as a cancel. A handed-back temp
            // file is left in place because the WebView reads it after this returns.
            web.onReceiveValue(sources.isEmpty() ? null : sources.toArray(new Uri[0]));
            // The temp file is removed only when the user returned something other than the
            // capture.
            if (cameraFile != null && !sources.contains(cameraUri)) cameraFile.delete();
            cameraUri = null;
            cameraFile = null;
            return;
        }
        var result = chooser;
        chooser = null;
        if (result == null) return;
        // An empty list after filtering counts as a cancel, and more URIs than maximum fail the
        // whole pick rather than trimming it.
        if (sources.isEmpty()) {
            result.error(new Failure("CANCELLED", "已取消选图"));
            return;
        }
        if (sources.size() > maximum) {
            result.error(new Failure("PHOTO_COUNT", "最多选择 " + maximum + " 张图片"));
            return;
        }
        // Images are prepared in order on the worker; after dispose the loop stops without
        // reporting anything, and the result callbacks run on the worker thread.
        worker.execute(() -> {
            try {
                var photos = new JSONArray();
                for (var i = 0; i < sources.size(); ++i) {
                    if (disposed) return;
                    result.progress("正在读取第 " + (i + 1) + " / " + sources.size() + " 张图片…");
                    photos.put(prepare(sources.get(i), i));
                }
                result.success(photos);
            } catch (Exception exception) {
                result.error(exception);
            } catch (OutOfMemoryError memory) {
                result.error(new Failure("IMAGE_SIZE", "图片分辨率过大，请选择较小的图片"));
            }
        });
    }

    /**
     * Reads one URI and returns an object with name and dataUrl; small JPEG or PNG bytes pass
     * through as they are, and anything else is decoded, downscaled, turned upright from EXIF and
     * re-encoded as JPEG at quality 85.
     */
    private JSONObject prepare(Uri uri, int index) throws Exception {
        byte[] source;
        try (var input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法读取图片");
            // Reading is capped at 25 MiB and given a deadline 20 seconds from now on the
            // elapsed-time clock, which keeps counting through device sleep.
            source = Http.read(input, 25 * 1024 * 1024,
                    SystemClock.elapsedRealtime() + 20_000);
        }
        var bounds = bounds(source);
        // The long cast stops the product from overflowing int; 10000 × 8000 is exactly 80,000,000
        // and is allowed, while 10000 × 8001 is rejected before any full decode.
        if ((long) bounds.outWidth * bounds.outHeight > 80_000_000L)
            throw new Failure("IMAGE_SIZE", "图片分辨率过大");
        byte[] bytes = source;
        var mime = bounds.outMimeType;
        // Example: a 1600 × 1200 PNG of 900 KB is sent unchanged; the same image as WebP, or a
        // 4000 × 3000 JPEG, goes through the re-encode branch.
        var needLimit = Math.max(bounds.outWidth, bounds.outHeight) > 1920 ||
                source.length > 1_800_000;
        var keepFormat = "image/jpeg".equals(mime) || "image/png".equals(mime);
        if (!needLimit && keepFormat) bytes = source;
        else {
            var options = new BitmapFactory.Options();
            var sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 3840) sample *= 2;
            options.inSampleSize = sample;
            var bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            if (bitmap == null) throw new IOException("图片解析失败");
            try {
                // The final long side is capped at 1920 and never upscaled: a 2000 px decode
                // scales by 0.96, while a 1000 px one stays at 1.
                var scale = Math.min(1f, 1920f / Math.max(bitmap.getWidth(),
                        bitmap.getHeight()));
                var matrix = new Matrix();
                matrix.postScale(scale, scale);
                try {
                    // Orientation is read from the original bytes because the decoded bitmap and
                    // the re-encoded JPEG carry no EXIF, so the turn has to be drawn into the
                    // pixels; rotations and flips are applied after the downscale.
                    var orientation = new ExifInterface(new ByteArrayInputStream(source))
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
                        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
                        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270);
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f);
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f);
                        case ExifInterface.ORIENTATION_TRANSPOSE -> {
                            matrix.postRotate(90);
                            matrix.postScale(-1f, 1f);
                        }
                        case ExifInterface.ORIENTATION_TRANSVERSE -> {
                            matrix.postRotate(270);
                            matrix.postScale(-1f, 1f);
                        }
                        default -> {
                        /* 无额外变换 */
                        }
                    }
                } catch (IOException ignored) {
                    /* EXIF 不完整时保持原方向 */
                }
                // createBitmap may return the same object when the matrix changes nothing, hence
                // the identity check before recycling output; bitmap itself is recycled by the
                // outer finally.
                var output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                try (var stream = new ByteArrayOutputStream()) {
                    if (!output.compress(Bitmap.CompressFormat.JPEG, 85, stream))
                        throw new IOException("图片处理失败");
                    bytes = stream.toByteArray();
                    mime = "image/jpeg";
                } finally {
                    if (output != bitmap) output.recycle();
                }
            } finally {
                bitmap.recycle();
            }
        }
        // The cap applies to the final bytes; base64 grows them by about a third, so 8 MiB becomes
        // roughly 11 MB of text in the data URL.
        if (bytes.length > 8 * 1024 * 1024)
            throw new Failure("IMAGE_SIZE", "图片过大，请选择较小的图片");
        var url = "data:" + mime + ";base64," +
                Base64.encodeToString(bytes, Base64.NO_WRAP);
        return new JSONObject().put("name", "手机图片 " + (index + 1)).put("dataUrl", url);
    }

    /**
     * Decodes only the header to get width, height and MIME type; a zero or negative size means
     * the platform could not recognise the format.
     */
    private static BitmapFactory.Options bounds(byte[] data) throws Failure {
        var options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new Failure("IMAGE_FORMAT", "无法识别图片，请选择 JPG / PNG 等图片格式");
        return options;
    }

    /**
     * Downloads the image at request url, with an optional authorization value, and stores it in
     * the gallery; Policy.imageSource checks both values before any permission prompt or network
     * use.
     */
    void save(JSONObject request, NativeBridge.Result result) {
        try {
            var url = request.getString("url");
            var authorization = request.optString("authorization", "");
            Policy.imageSource(url, authorization);
            result.progress("正在检查相册权限…");
            withStorage(() -> worker.execute(() -> {
                try {
                    result.progress("正在下载原图…");
                    // The download is capped at 20 MiB; bounds then rejects anything that cannot
                    // be decoded as an image and supplies the MIME type used for the file
                    // extension.
                    var bytes = Http.get(url, authorization, 20 * 1024 * 1024, 45_000);
                    var bounds = bounds(bytes);
                    if (disposed) return;
                    result.progress("正在保存到手机相册…");
                    writeGallery(bytes, bounds.outMimeType);
                    // Notification work is posted to the ui handler; the notification id is image-
                    // followed by the current time in milliseconds in base 36.
                    activity.ui.post(() -> {
                        if (disposed) return;
                        result.progress("图片已保存，正在发送通知…");
                        var notificationId = "image-" + Long.toString(
                                System.currentTimeMillis(), 36);
                        try {
                            var notification = new JSONObject()
                                    .put("id", notificationId)
                                    .put("title", "图片已保存")
                                    .put("content", "已保存到手机相册，随时可以查看。");
                            // Without a MainActivity no notification is shown, and only the save
                            // is reported.
                            if (!(activity instanceof MainActivity main)) {
                                result.success(new JSONObject().put("saved", true));
                                return;
                            }
                            main.notifications.show(notification, new NativeBridge.Result() {
                                @Override
                                public void success(Object value) {
                                    done(value);
                                }

                                // A failed notification still ends in success, since the image is
                                // already saved; the notification part carries posted false, the
                                // failure code and the message.
                                @Override
                                public void error(Exception exception) {
                                    try {
                                        done(new JSONObject()
                                                .put("posted", false)
                                                .put("id", notificationId)
                                                .put("code", exception instanceof
                                                        Failure failure ? failure.code : "NOTIFICATION_ERROR")
                                                .put("message", exception.getMessage()));
                                    } catch (JSONException ignored) {
                                        /* 常量字段不会失败 */
                                    }
                                }

                                private void done(Object value) {
                                    try {
                                        result.success(new JSONObject()
                                                .put("saved", true)
                                                .put("notification", value));
                                    } catch (JSONException exception) {
                                        result.error(exception);
                                    }
                                }
                            });
                        } catch (Exception exception) {
                            result.error(exception);
                        }
                    });
                } catch (Exception exception) {
                    result.error(exception);
                }
            }), result);
        } catch (Exception exception) {
            result.error(exception);
        }
    }

    /**
     * The file name is CalmeRia-, the time in milliseconds and the first 8 characters of a random
     * UUID; any MIME type other than JPEG, GIF or WebP, including null, gets the png extension.
     */
    private void writeGallery(byte[] bytes, String mime) throws Exception {
        var extension = "image/jpeg".equals(mime) ? "jpg" : "image/gif".equals(mime) ? "gif" :
                "image/webp".equals(mime) ? "webp" : "png";
        var name = "CalmeRia-" + System.currentTimeMillis() + "-" +
                UUID.randomUUID().toString().substring(0, 8) + "." + extension;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/CalmeRia");
            // IS_PENDING 1 hides the new entry from other apps until the write is done; the update
            // back to 0 must change exactly one row.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            var target = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (target == null) throw new IOException("无法保存到手机相册");
            try {
                try (var stream = activity.getContentResolver().openOutputStream(target)) {
                    if (stream == null) throw new IOException("无法写入相册");
                    stream.write(bytes);
                }
                var publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (activity.getContentResolver().update(target, publish, null, null) != 1)
                    throw new IOException("相册保存未完成");
            } catch (Exception exception) {
                // Any failure after the insert deletes the row, so no empty or partial entry is
                // left in the gallery.
                activity.getContentResolver().delete(target, null, null);
                throw exception;
            }
        } else {
            // Before Q this writes straight to Pictures/CalmeRia, which needs the storage permission,
            // then scans the file so galleries list it.
            var directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "CalmeRia");
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("无法访问手机相册，请检查存储权限");
            var file = new File(directory, name);
            try (var stream = new FileOutputStream(file)) {
                stream.write(bytes);
            } catch (Exception exception) {
                file.delete();
                throw exception;
            }
            MediaScannerConnection.scanFile(activity,
                    new String[] {file.getAbsolutePath()}, new String[] {mime}, null);
        }
    }

    /**
     * Runs action at once unless the device is on Android 6 to 9 and lacks write storage
     * permission; in that case it stores action and result, starts a 60-second timeout and asks
     * the user.
     */
    private void withStorage(Runnable action, NativeBridge.Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                PermissionApi.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Only one permission request may be pending; a second caller gets BUSY and its action
            // is never run.
            if (storageAction != null) {
                result.error(new Failure("BUSY", "请先完成上一次相册权限选择"));
                return;
            }
            storageAction = action;
            storageResult = result;
            activity.ui.postDelayed(storageTimeout, 60_000);
            PermissionApi.requestPermissions(activity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE);
        } else action.run();
    }

    /**
     * Called with a permission result code; it re-checks the permission itself instead of reading
     * grant results, and clears the pending state before running action so the action may start a
     * new request.
     */
    void permissions(int code) {
        if (code != STORAGE || storageAction == null) return;
        activity.ui.removeCallbacks(storageTimeout);
        var action = storageAction;
        var result = storageResult;
        storageAction = null;
        storageResult = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionApi.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
            result.error(new Failure("PHOTO_PERMISSION",
                    "未获得相册权限，请在手机设置 → 应用 → CalmeRia → 权限中允许存储访问"));
        else action.run();
    }

    /**
     * Hands a WebView download to DownloadManager, saving into the public Downloads directory;
     * errors, including a URL rejected by Policy.web, are shown only as a long toast.
     */
    void download(String url, String userAgent, String contentDisposition, String mime) {
        var result = new NativeBridge.Result() {
            @Override public void success(Object value) {
            }

            @Override public void error(Exception exception) {
                activity.ui.post(() -> Toast.makeText(activity,
                        exception.getMessage(), Toast.LENGTH_LONG).show());
            }
        };
        try {
            Policy.web(url);
            withStorage(() -> {
                try {
                    var request = new DownloadManager.Request(Uri.parse(url));
                    // Characters not allowed in file names (backslash, slash, colon, star,
                    // question mark, double quote, angle brackets and bar) become underscores.
                    var name = URLUtil.guessFileName(url, contentDisposition, mime)
                            .replaceAll("[\\\\/:*?\"<>|]", "_");
                    request.setTitle(name)
                            .setMimeType(mime)
                            .setNotificationVisibility(DownloadManager.Request
                                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.addRequestHeader("User-Agent", userAgent);
                    // The WebView's cookies for the URL and its user agent are forwarded so
                    // DownloadManager fetches with the same session.
                    var cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) request.addRequestHeader("Cookie", cookie);
                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, name);
                    ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                            .enqueue(request);
                    Toast.makeText(activity, "已开始下载", Toast.LENGTH_SHORT).show();
                } catch (Exception exception) {
                    result.error(exception);
                }
            }, result);
        } catch (Exception exception) {
            result.error(exception);
        }
    }

    void cancelChooser() {
        cancelChooserWith(new Failure("CANCELLED", "已取消选图"));
    }

    /**
     * Shared end of every cancel and timeout: it reports exception to a pending pick, gives a
     * WebView callback null, resets the request code and deletes any capture file.
     */
    private void cancelChooserWith(Exception exception) {
        activity.ui.removeCallbacks(chooserTimeout);
        var result = chooser;
        if (result != null) result.error(exception);
        chooser = null;
        var web = htmlChooser;
        if (web != null) web.onReceiveValue(null);
        htmlChooser = null;
        chooserCode = 0;
        if (cameraFile != null) cameraFile.delete();
        cameraFile = null;
        cameraUri = null;
    }

    /**
     * Sets disposed first so worker tasks stop at their next check, then cancels the chooser,
     * drops any pending storage action without answering it, and interrupts the worker.
     */
    void dispose() {
        disposed = true;
        cancelChooser();
        storageAction = null;
        storageResult = null;
        worker.shutdownNow();
    }

}
