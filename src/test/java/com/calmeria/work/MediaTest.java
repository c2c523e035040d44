/*
 * Drives MainActivity's pickImages action end to end. Each test makes image bytes, serves them
 * under content URIs through Robolectric's content resolver, answers the app's chooser with those
 * URIs and reads the JSON answer back through Page. Returned photos are base64 data URLs, which
 * are decoded to bitmaps so their size and format can be checked.
 */
package com.calmeria.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How picked images are checked, scaled and turned upright before they reach the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    private static JSONObject pick(Page page, byte[]... images) throws Exception {
        String[] uris = new String[images.length];
        for (int i = 0; i < images.length; i++) {
            uris[i] = "content://photos/" + i;
            byte[] bytes = images[i];
            // The supplier builds a fresh stream each time, so the app may open the same URI more
            // than once.
            shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(
                    Uri.parse(uris[i]), () -> new ByteArrayInputStream(bytes));
        }
        String id = page.send("pickImages", new JSONObject().put("maximum", images.length));
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Answers the chooser the app just started as if the person had picked every URI, in the
        // same order.
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, Page.images(uris));
        return page.await(id);
    }

    private static Bitmap decode(JSONObject photo) throws Exception {
        String url = photo.getString("dataUrl");
        // Keeps only what follows the first comma of the data URL, which is the base64 body.
        byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void largeImagesAreScaledAndTurnedUpright() throws Exception {
        Bitmap wide = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Page page = new Page();
        page.ready();
        // The 4000 by 1000 PNG scales by 1920/4000 = 0.48 to 1920 by 480. The 2400 by 1200 JPEG
        // tagged ROTATE_90 is turned to 1200 by 2400, then scaled by 1920/2400 = 0.8 to 960 by
        // 1920.
        JSONArray photos = pick(page, JobsTest.png(4000, 1000), Files.readAllBytes(file.toPath()))
                .getJSONArray("value");
        Bitmap scaled = decode(photos.getJSONObject(0));
        assertEquals(1920, scaled.getWidth());
        assertEquals(480, scaled.getHeight());
        // The PNG input still comes back as a JPEG.
        assertEquals("data:image/jpeg", photos.getJSONObject(0).getString("dataUrl").split(";")[0]);
        Bitmap upright = decode(photos.getJSONObject(1));
        assertEquals(960, upright.getWidth());
        assertEquals(1920, upright.getHeight());
    }

    @Test
    public void bytesThatAreNoImageAreRefused() throws Exception {
        Page page = new Page();
        page.ready();
        // Bytes that no decoder reads give an answer carrying a code instead of a value array.
        JSONObject result = pick(page, "not an image".getBytes());
        assertEquals("IMAGE_FORMAT", result.getString("code"));
    }
}
