package com.calmeria.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

// Displays one WebView snapshot while the activity-owned page swap completes.
final class PageTransitionView extends ImageView {
    private static final int BACKGROUND = 0xFFF4F7FC;

    private Bitmap picture;

    PageTransitionView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        setBackgroundColor(BACKGROUND);
        // Being clickable lets the snapshot consume touches so they do not reach the page beneath
        // it.
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    // Captures the given view into a bitmap and shows it over the page.
    boolean hold(View source) {
        if (isHolding()) {
            // A snapshot is already shown.
            return true;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }

        // Caps the snapshot at about two million pixels to limit the extra allocation.
        double scale = Math.min(1d, Math.sqrt(2_000_000d / ((double) width * height)));
        int snapshotWidth = (int) (width * scale);
        int snapshotHeight = (int) (height * scale);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(
                    Math.max(1, snapshotWidth),
                    Math.max(1, snapshotHeight),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(BACKGROUND);
            canvas.scale((float) scale, (float) scale);
            source.draw(canvas);
            picture = bitmap;
            setImageBitmap(bitmap);
            setVisibility(VISIBLE);
            return true;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Snapshot failure is reported to the caller.
            if (bitmap != null && bitmap != picture) {
                bitmap.recycle();
            }
            return false;
        }
    }

    boolean isHolding() {
        // Holding requires both a captured picture and visibility.
        return picture != null && getVisibility() == VISIBLE;
    }

    void reveal() {
        setVisibility(GONE);
        setImageDrawable(null);
        picture = null;
    }
}
