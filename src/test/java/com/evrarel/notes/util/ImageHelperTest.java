package com.evrarel.notes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.notes.data.DataTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    /** B6: a picture file is decoded on the loader's threads and shown in the view. */
    @Test
    public void imageLoadsIntoCacheImageViewThroughTheDefaultLoader() throws Exception {
        Context ctx = DataTestSupport.app();
        File png = new File(ctx.getFilesDir(), "pic.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        CacheImageView view = new CacheImageView(ctx);
        view.setDecoder(ImageHelper.getDefaultLoader(ctx));
        view.setImage(png.getAbsolutePath());
        long end = System.currentTimeMillis() + 5000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
    }
}
