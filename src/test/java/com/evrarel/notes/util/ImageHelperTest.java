/*
 * Checks that ImageHelper's decoders load a picture file into CacheImageView off the main thread.
 * It also checks that the memory cache keeps results apart for each decoder. A small-size decoder
 * and the default loader give different bitmaps for one path, and a view reusing a decoder gets
 * the very same drawable.
 */
package com.evrarel.notes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.notes.data.DataTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    private static Bitmap shown(CacheImageView view) throws InterruptedException {
        // Polls for up to 5 s; if no bitmap arrives, the cast or getBitmap below fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs the posted main-thread tasks that set the decoded drawable on the view.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * A picture file is decoded on the loader's threads and shown in the view, at the size of
     * the view's own decoder, even when another decoder's size is in the memory cache.
     */
    @Test
    public void imageLoadsIntoCacheImageViewAtItsDecodersSize() throws Exception {
        Context ctx = DataTestSupport.app();
        File png = new File(ctx.getFilesDir(), "pic.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 40 by 30 PNG; only its size is checked.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ImageLoader.ImageLoadCallback thumbnails = ImageHelper.createDrawableLoader(ctx, 10);
        CacheImageView thumbnail = new CacheImageView(ctx);
        thumbnail.setDecoder(thumbnails);
        thumbnail.setImage(png.getAbsolutePath());
        // Only "smaller than the source width" is asserted for this decoder.
        assertTrue(shown(thumbnail).getWidth() < 40);

        CacheImageView view = new CacheImageView(ctx);
        view.setDecoder(ImageHelper.getDefaultLoader(ctx));
        view.setImage(png.getAbsolutePath());
        // Full 40 pixels, although the thumbnail's smaller result for the same path is already
        // cached.
        assertEquals(40, shown(view).getWidth());
        assertEquals(30, shown(view).getHeight());

        // The same decoder again: straight from the memory cache.
        CacheImageView again = new CacheImageView(ctx);
        again.setDecoder(thumbnails);
        again.setImage(png.getAbsolutePath());
        // Same decoder and path, so the cached drawable object itself is reused rather than
        // decoded again.
        assertSame(thumbnail.getDrawable(), again.getDrawable());
    }
}
