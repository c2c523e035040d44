/*
 * Draws the started activity's window into a bitmap after listing its visible texts, as a manual
 * check of the first screen rather than an assertion.
 */
package com.calmeria.work;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host as Android would, prints what the screen shows and
 * writes target/start.png. Not part of the default test run: mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.idle(0);
        View screen = activity.getWindow().getDecorView();
        for (String text : Page.texts(screen)) System.out.println(text);
        // Uses the size the decor view was laid out at; a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and an absent target folder gives
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("屏幕截图: target/start.png");
    }
}
