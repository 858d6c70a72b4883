/*
 * Decodes images from file paths or drawable names into bitmaps bounded by a requested size, and
 * wraps that decoding in ImageLoader callbacks. decodeSampledBitmap reads the EXIF rotation, reads
 * the bounds, decodes with a sample size, then scales and rotates through
 * BitmapUtils.scaleAndRotate. createDrawableLoader uses a fixed size. getDefaultLoader caches one
 * callback that sizes by the image width, capped near the screen width.
 */
package com.evrarel.notes.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.frame.http.image.ImageLoader.ImageLoadCallback;

import java.io.IOException;
import java.util.Map;

public class ImageHelper {

	/** 读取图片的旋转的角度 */
	private static int readExifRotation(String path) {
		// EXIF values other than the three rotations, flips included, give 0, as does an
		// IOException.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (result) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	/** 缩放图片 **/
	public static Bitmap scaleBitmap(Context ctx, Bitmap bitmap, int toW, int toH) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix matrix = new Matrix();

		// Each axis is scaled on its own, so the aspect ratio is not kept. For example, 200x100 to
		// 100x100 uses 0.5 and 1.0.
		float scaleWidth = ((float) toW / w);
		float scaleHeight = ((float) toH / h);
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/* 设置图片压缩属性 */
	public static Bitmap decodeSampledBitmap(Context ctx, String imagePath, int reqSize) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
		try {
			int degree = 0;
			int drawableID = 0;
			// A path starting with "R" is treated as a resource; the first 11 characters are
			// dropped and the rest is looked up as a drawable name in this package.
			if (!imagePath.startsWith("R")) {
				degree = readExifRotation(imagePath);
			} else {
				drawableID = ctx.getResources().getIdentifier(imagePath.substring(11, imagePath.length()), "drawable", ctx.getPackageName());
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (!imagePath.startsWith("R")) {
				BitmapFactory.decodeFile(imagePath, options);
			} else {
				BitmapFactory.decodeResource(ctx.getResources(), drawableID, options);
			}
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			// For 90 and 270 the height is measured, because it becomes the width after rotation.
			boolean selectWidth = degree == 0 || degree == 180;
			int max = selectWidth ? options.outWidth : options.outHeight;
			int realSize = options.outWidth;
			// A negative outWidth means the bounds decode failed.
			if (realSize < 0) {
				return null;
			}

			if (max > reqSize) {
				// The factor is truncated, for example 3000/1000 gives 3, and the decoder applies
				// it as a power of two. The scale step below removes the remaining excess.
				options.inSampleSize = max / reqSize;
			}
			options.inJustDecodeBounds = false;
			Bitmap decoded;
			if (!imagePath.startsWith("R")) {
				decoded = BitmapFactory.decodeFile(imagePath, options);
			} else {
				decoded = BitmapFactory.decodeResource(ctx.getResources(), drawableID, options);
			}

			float dim = selectWidth ? options.outWidth : options.outHeight;
			// For example, a decoded width of 1500 with reqSize 1000 gives 0.667. Images already
			// smaller are never enlarged.
			float scale = (1.0f * reqSize) / dim;
			if (scale > 1.0f)
				scale = 1.0f;

			bitmap = BitmapUtils.scaleAndRotate(decoded, scale, degree, true);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static ImageLoadCallback createDrawableLoader(final Context ctx, final int size) {
		return new ImageLoadCallback() {

			@Override
			public Drawable loadDrawable(Object source) {
				// A failed decode still yields a BitmapDrawable around a null bitmap; only
				// non-String sources return null.
				if (source != null && source instanceof String) {
					String imagePath = (String) source;
					Bitmap bf = decodeSampledBitmap(ctx, imagePath, size);
					return new BitmapDrawable(ctx.getResources(), bf);
				}
				return null;
			}
		};
	}

	/** 配置图片加载器 */
	public static ImageLoader configureImageLoader(Context context) {
		// Memory cache on, disk cache off, three threads, set on the shared instance that is then
		// returned.
		ImageLoader.getInstance(context).setMemoryCache(true).setDiskCache(false).setThreadCount(3);
		return ImageLoader.getInstance(context);
	}

	/**
	 * Built once, so the context passed to the first getDefaultLoader call is used by every later
	 * call.
	 */
	private static ImageLoadCallback loader;

	public static ImageLoadCallback getDefaultLoader(final Context context) {
		if (loader == null) {
			loader = new ImageLoader.ImageLoadCallback() {
				@Override
				public Drawable loadDrawable(Object drawableIdOrUri) {
					if (drawableIdOrUri != null && drawableIdOrUri instanceof String) {
						String imagePath = (String) drawableIdOrUri;
						int w = AppUtils.getScreenWidth(context);
						Map<String, Integer> imageSize = AppUtils.calcImageSize(context, imagePath);
						// An image wider than the screen is decoded to the screen width minus 30
						// dp. For example, 1080 px at density 3 gives 990.
						int s = imageSize.get("_width") > w ? w - AppUtils.dpToPx(context, 30.0F) : imageSize
								.get("_width");
						Bitmap bf = ImageHelper.decodeSampledBitmap(context, imagePath, s);
						return new BitmapDrawable(context.getResources(), bf);
					}
					return null;
				}
			};
		}
		return loader;
	}

}
