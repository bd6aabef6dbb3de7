/*
 * Replaces Robolectric's decodeStream so that a decode given options.inBitmap returns that same
 * bitmap, refilled with the decoded pixels, instead of a new one. Without options or an inBitmap,
 * or when decoding fails, the plain result comes back.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Robolectric's BitmapFactory, which decodes into the bitmap given in inBitmap as Android does (the
 * image library reuses its bitmaps that way); robolectric.properties names it.
 */
@Implements(BitmapFactory.class)
public class ShadowReusingBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream stream, Rect padding, BitmapFactory.Options options) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(stream, padding, options);
        Bitmap reused = options == null ? null : options.inBitmap;
        if (decoded == null || reused == null) {
            return decoded;
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        int[] pixels = new int[width * height];
        decoded.getPixels(pixels, 0, width, 0, 0, width, height);
        // Reconfigures first, so the reused bitmap takes the decoded size and config before the
        // pixels are written, row by row with stride width.
        reused.reconfigure(width, height, decoded.getConfig());
        reused.setPixels(pixels, 0, width, 0, 0, width, height);
        return reused;
    }
}
