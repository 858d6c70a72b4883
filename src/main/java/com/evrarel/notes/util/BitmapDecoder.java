/*
 * Decodes image files and byte arrays into ARGB bitmaps sized for a target dimension. Each decode
 * runs a bounds-only pass to pick inSampleSize through BitmapUtils, then a real pass, then
 * ensureArgb. decodeImage tries the file's EXIF thumbnail through decodeBytes and falls back to
 * decodeFileStream, which opens the file and delegates to decodeSampled.
 */
package com.evrarel.notes.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * 类描述：高效的图片解码方法
 */
public class BitmapDecoder {

    /**
     * A null config means the pixel format has no public Bitmap.Config. Such a bitmap is copied to
     * immutable ARGB_8888 and the original is recycled, so callers must use only the returned
     * bitmap.
     */
    public static Bitmap ensureArgb(Bitmap origin) {
        // Null and bitmaps with a known config are returned unchanged.
        if (origin != null && origin.getConfig() == null) {
            Bitmap result = origin.copy(Bitmap.Config.ARGB_8888, false);
            origin.recycle();
            return result;
        } else {
            return origin;
        }
    }


    /**
     * Decodes bounds first to choose inSampleSize, then decodes the sampled image and scales it to
     * fit targetSize. The caller's options object is modified.
     */
    public static Bitmap decodeSampled(FileDescriptor fd, final BitmapFactory.Options options, int targetSize) {
        BitmapFactory.Options opts = options;
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, opts);
        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, targetSize);
        // inJustDecodeBounds goes back to false before the real pass, so the same options object
        // can be passed in again.
        opts.inJustDecodeBounds = false;

        Bitmap result = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        result = BitmapUtils.scaleToFit(result, targetSize, true);

        return ensureArgb(result);
    }

    public static Bitmap decodeImage(String fp, int targetSize) {
        Bitmap bmp = null;
        // An empty path or a missing file returns null before any decoding.
        if(TextUtils.isEmpty(fp)) return null;
        File file = new File(fp);
        if(!file.exists()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // One options object serves both attempts. Each decode recomputes inSampleSize and resets
        // inJustDecodeBounds, so the thumbnail pass leaves no state that changes the file pass.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        byte[] data;
        try {
            // The embedded EXIF thumbnail is tried first. Any error, or a missing or too small
            // thumbnail, falls back to decoding the whole file.
            ExifInterface exif = new ExifInterface(fp);
            data = exif != null ? exif.getThumbnail() : null;
        } catch (Throwable th) {
            data = null;
        }

        if (data != null) {
            bmp = decodeBytes(data, options, targetSize, true);
        }

        if(bmp == null) {
            bmp = decodeFileStream(fp, options, targetSize);
        }

        return bmp;
    }

    /**
     * Returns null on any exception; the stream is always closed.
     */
    public static Bitmap decodeFileStream(String fp, BitmapFactory.Options options, int targetSize) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fp);
            // fis stays null if opening fails, which closeQuietly accepts.
            return decodeSampled(fis.getFD(), options, targetSize);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }


    public static Bitmap decodeBytes(byte[] bytes, BitmapFactory.Options options, int targetSize, boolean checkLargeScale) {
        BitmapFactory.Options opts = options;
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // With checkLargeScale, an image smaller than targetSize in both dimensions is rejected.
        // Example: 160x120 with target 512 returns null.
        if (!(!checkLargeScale || opts.outHeight >= targetSize || opts.outWidth >= targetSize)) {
            return null;
        }

        // Sampling follows the same BitmapUtils rule as decodeSampled, but no scaleToFit step
        // follows here.
        opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, targetSize);
        opts.inJustDecodeBounds = false;

        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        result = ensureArgb(result);

        return result;
    }


    /**
     * Close failures of any kind, errors included, are swallowed, so cleanup never throws from a
     * finally block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                /* ignore */
            }
        }
    }

}
