/*
 * Static helpers that pick downsampling factors and scale or rotate bitmaps by drawing them onto a
 * new canvas. scale and scaleToFit both go through scaleAndRotate, which
 * ImageHelper.decodeSampledBitmap also uses.
 */
package com.evrarel.notes.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {
	
	/**
	 * Rounds down to a power of two, for example 6 to 4; zero and negative values are rejected.
	 */
	public static int floorPowerOfTwo(int x) {
		if (x <= 0)
			throw new IllegalArgumentException();
		return Integer.highestOneBit(x);
	}

	/**
	 * Uses integer division of the larger side. A result of 1 or less gives 1, up to 8 rounds down
	 * to a power of two, and above 8 rounds down to a multiple of 8. For example, 5000/1000 gives
	 * 4 and 20000/500 gives 40.
	 */
	public static int calculateInSampleSize(int width, int height, int maxDimension) {
		int initialSize = Math.max(width / maxDimension, height / maxDimension);
		return initialSize <= 1 ? 1 : initialSize <= 8 ? floorPowerOfTwo(initialSize) : initialSize / 8 * 8;
	}

	/**
	 * getConfig can return null, so ARGB_8888 is used then.
	 */
	private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();
		return config == null ? Bitmap.Config.ARGB_8888 : config;
	}

	/**
	 * The output is the scaled size, with width and height swapped for 90 and 270. The draw
	 * offsets move the rotated source back into the output. For example, at 90 the source drawn at
	 * (0, -height) lands in the height-by-width area at the origin.
	 */
	public static Bitmap scaleAndRotate(Bitmap src, float scale, int degree, boolean recycle) {
		int width = Math.round(src.getWidth() * scale);
		int height = Math.round(src.getHeight() * scale);
		if (width == src.getWidth() && height == src.getHeight() && degree == 0)
			return src;
		Bitmap dst;
		if (degree == 0 || degree == 180) {
			dst = Bitmap.createBitmap(width, height, getConfigOrDefault(src));
		} else {
			dst = Bitmap.createBitmap(height, width, getConfigOrDefault(src));
		}

		Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(dst);
		canvas.scale(scale, scale);
		if (degree == 0) {
			canvas.drawBitmap(src, 0, 0, paint);
		} else {
			canvas.rotate(degree);
			if (degree == 90) {
				canvas.drawBitmap(src, 0, -src.getHeight(), paint);
			} else if (degree == 180) {
				canvas.drawBitmap(src, -src.getWidth(), -src.getHeight(), paint);
			} else if (degree == 270) {
				canvas.drawBitmap(src, -src.getWidth(), 0, paint);
			}
		}
		// The early return above hands back src itself, which is therefore never recycled.
		if (recycle && dst != src) {
			src.recycle();
		}
		return dst;
	}

	public static Bitmap scale(Bitmap bitmap, float scale, boolean recycle) {
		return scaleAndRotate(bitmap, scale, 0, recycle);
	}

	public static Bitmap scaleToFit(Bitmap bitmap, int targetSize, boolean recycle) {
		// The factor fits the shorter side to targetSize. For example, 4000x3000 with target 1000
		// gives 0.333 and 1333x1000, while 1600x1200 gives 0.833 and comes back unchanged.
		float scalePercent = Math.max(((float) targetSize / bitmap.getWidth()), ((float) targetSize / bitmap.getHeight()));
		if (scalePercent > 0.5f)
			return bitmap;
		return scale(bitmap, scalePercent, recycle);
	}

}
