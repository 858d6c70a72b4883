/*
 * Static helpers for a notes app. They resolve content and document URIs to file paths, manage
 * app-private and external-storage folders and files, and format second-based timestamps and
 * millisecond durations. They also size images for display against the screen width and EXIF
 * rotation, escape strings for regex, SQL LIKE and HTML, and fire system intents for sharing,
 * settings, links and email. The class keeps no mutable static state; storageRoot, concat, openUrl
 * and startActivity are inherited from KeyboardUtils. getRealPathFromUri sends most of its
 * branches through queryDataPath, and the nested span class centers inline drawables on a text
 * line.
 */
package com.evrarel.notes.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrarel.frame.util.KeyboardUtils;
import com.evrarel.mixnote.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class AppUtils extends KeyboardUtils {

	public static final String recoverMarker = "<_recover>";	// 恢复标志
	public static final String tagFileSuffix = "_tag.json";
	/**
	 * isKnownUuid checks a value against these entries by exact string match.
	 */
	public static final String[] appUuids = new String[] {
		"bd81a5e4-a8a2-4ac6-8637-a723780dd611",
		"1ff52f6b-bdad-45c3-bb53-b55f8c145f8e",
		"cab1d7e7-d37c-4e40-a005-696edd96f538",
		"46cb5466-5ab7-46c5-849d-4da557a892ca"
	};

	/**
	 * Built once at class load from the inherited storageRoot, so it reflects whatever storageRoot
	 * holds when the class is first initialized; cacheDir nests a .cache folder inside it.
	 */
	public static final String mixNoteDir = concat(storageRoot, File.separator, "MixNote", File.separator);
	public static final String cacheDir = concat(mixNoteDir, ".cache", File.separator);

	/**
	 * Gives a floor of 1000 and otherwise passes the value through, so 350 becomes 1000 and 4200
	 * stays 4200; getAudioDuration uses it so a reported length is never under one second.
	 */
	public static final int clampToMin(int valueToClamp) {
		return valueToClamp < 1000 ? 1000 : valueToClamp;
	}

	/**
	 * These authority checks compare the URI authority exactly; a URI with no authority yields
	 * false.
	 */
	public static boolean isMediaUri(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isExternalStorageUri(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	/**
	 * Returns a filesystem path or null. A null context or URI, an unrecognized provider, a
	 * non-primary storage volume, or a failed query all give null.
	 */
	public static String getRealPathFromUri(Activity ctx, Uri uri) {
		String path = null;
		if (ctx != null && uri != null) {
			// Document URIs from the storage access framework (API 19 and up) are split by
			// provider; other URIs fall through to the content and file scheme branches below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
				String docId;
				if (isExternalStorageUri(uri)) {
					docId = DocumentsContract.getDocumentId(uri);
					// External storage ids look like "primary:Documents/a.txt", which resolves to
					// the external storage directory plus "/Documents/a.txt"; any other volume
					// prefix leaves path null.
					String[] split = docId.split(":");
					String type = split[0];
					if ("primary".equalsIgnoreCase(type)) {
						path = concat(Environment.getExternalStorageDirectory().getAbsolutePath(), "/", split[1]);
					}

				} else {
					if (isDownloadsUri(uri)) {
						docId = DocumentsContract.getDocumentId(uri);
						// Only a numeric downloads document id is looked up; a prefixed one ("raw:",
						// "msf:") leaves the path null.
						if (TextUtils.isDigitsOnly(docId)) {
							// The numeric id is appended to the public downloads URI, and that
							// row's _data column gives the path.
							Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId).longValue());
							path = queryDataPath(ctx, contentUri, null, null);
						}
					} else {
						if (isMediaUri(uri)) {
							docId = DocumentsContract.getDocumentId(uri);
							String[] split = docId.split(":");
							String type = split[0];
							Uri contentUri = null;
							// Media ids look like "image:123". An unknown type leaves contentUri
							// null, and the path with it.
							if ("image".equals(type)) {
								contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							} else if ("video".equals(type)) {
								contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							} else if ("audio".equals(type)) {
								contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
							}

							if (contentUri != null) {
								// The selection is "_id=?" with the number after the colon as its
								// argument, so "image:123" queries row 123 of the images table.
								String selection = concat("_id", "=?");
								String[] selectionArgs = new String[]{split[1]};
								path = queryDataPath(ctx, contentUri, selection, selectionArgs);
							}
						}
					}
				}
			} else if ("content".equalsIgnoreCase(uri.getScheme())) {
				// For the photos provider the last path segment is returned as is, with no query;
				// any other content URI is queried for its _data column.
				path = isGooglePhotosUri(uri) ? uri.getLastPathSegment() : queryDataPath(ctx, uri, null, null);
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				path = uri.getPath();
			}
		}

		return path;
	}

	/**
	 * Queries a single _data column and returns the first row's value. It returns null when the
	 * resolver gives no cursor or the cursor is empty. getColumnIndexOrThrow throws if the
	 * provider has no such column, and that exception reaches the caller. The finally block closes
	 * the cursor on every path, including the early returns.
	 */
	public static String queryDataPath(Context context, Uri contentUri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String column = "_data";
		String[] projection = new String[] {column};

		String data;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);
			if (cursor == null) {
				return null;
			}

			if (!cursor.moveToFirst()) {
				return null;
			}

			int index = cursor.getColumnIndexOrThrow(column);
			data = cursor.getString(index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return data;
	}

	public static String getPicturesDir() {
		// The result ends with a slash, so callers can append a file name directly.
		return concat(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "/Pictures/");
	}

	public static String getJsonDir(Context context) {
		// The directory is created if missing.
		return context.getDir("json", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static String getImageDir(Context context) {
		// Like getJsonDir, this uses an app-private folder that getDir creates when it is missing.
		return context.getDir("image", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static boolean fileExists(String path) {
		// A null or empty path counts as not existing instead of reaching File.
		return TextUtils.isEmpty(path) ? false : (new File(path)).exists();
	}

	/**
	 * Recursive: each subdirectory is emptied before its own delete call. The final delete on the
	 * last line always runs, so a path naming a plain file is deleted too, and an empty directory
	 * gets a second, harmless delete call.
	 */
	public static void deleteDirectory(String path) {
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			if (dir.listFiles().length == 0) {
				dir.delete();
			} else {
				File[] allFiles = dir.listFiles();
				int length = dir.listFiles().length;

				for(int i = 0; i < length; ++i) {
					if (allFiles[i].isDirectory()) {
						deleteDirectory(allFiles[i].getAbsolutePath());
					}
					allFiles[i].delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Children are always deleted recursively. The path itself is removed only when isDeleted is
	 * true, and a directory only once it is empty. Calling with false clears a folder's contents
	 * but keeps the folder; exceptions are printed and swallowed.
	 */
	public static void deleteFiles(String path, boolean isDeleted) {
		if (!TextUtils.isEmpty(path)) {
			try {
				File f = new File(path);
				if (f.isDirectory()) {
					File[] files = f.listFiles();

					for(int i = 0; i < files.length; ++i) {
						deleteFiles(files[i].getAbsolutePath(), true);
					}
				}

				if (isDeleted) {
					if (!f.isDirectory()) {
						f.delete();
					} else if (f.listFiles().length == 0) {
						f.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes Unix seconds and formats them in the default time zone. The pattern uses hyphens and
	 * an underscore so the result can sit inside a file name.
	 */
	public static String formatFileTimestamp(long timeSeconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
		Date date = new Date(timeSeconds * 1000L);
		return sdf.format(date);
	}

	/**
	 * The string is parsed as a long and multiplied by 1000, so it is read as seconds. Non-numeric
	 * input throws NumberFormatException.
	 */
	public static String formatCompactTimestamp(String timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		long seconds = Long.parseLong(timeMillis);
		Date date = new Date(seconds * 1000L);
		return sdf.format(date);
	}

	// Formats a duration in milliseconds as mm:ss
	public static String formatDuration(long durationMillis) {
		String result;
		if (durationMillis > 0L) {
			// Minutes are not wrapped into hours: 75,500 ms gives 75 s and "01:15", and 6,000,000
			// ms gives "100:00". Zero and negative input both give "00:00".
			long totalSeconds = durationMillis / 1000L;
			long seconds = totalSeconds % 60L;
			long minutes = totalSeconds / 60L;
			result = new StringBuilder()
					.append(minutes >= 10L ? String.valueOf(minutes) : "0" + minutes)
					.append(":")
					.append(seconds >= 10L ? String.valueOf(seconds) : "0" + seconds)
					.toString();
		} else {
			result = "00:00";
		}
		return result;
	}

	/**
	 * Only the path is built; no file or folder is created. The name is the minute timestamp plus
	 * a random 0 to 999 suffix, so names made in the same minute differ.
	 */
	public static String newCameraPhotoPath() {
		Random rand = new Random();
		String timestamp = formatFileTimestamp(currentTimeSeconds());
		int rnd = rand.nextInt(1000);
		String fileName = concat(timestamp, rnd, ".jpg");
		return concat(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "/Camera/", fileName);
	}

	/**
	 * Writes a JPEG at quality 60 into the private image folder and returns its path. The path is
	 * returned as null when decoding yields no bitmap or opening the output file fails. An
	 * existing file with the same generated name is deleted first.
	 */
	public static String saveThumbnail(Context context, int screenWidth, String path) {
		String thumbPath = null;
		Random rand = new Random();
		Bitmap bm = null;

		try {
			String timestamp = formatFileTimestamp(currentTimeSeconds());
			int rnd = rand.nextInt(1000);
			thumbPath = concat(getImageDir(context), "/", timestamp, rnd, ".jpg");
			File f = new File(thumbPath);
			if (f.exists()) {
				f.delete();
			}

			FileOutputStream fileOutputStream = new FileOutputStream(f);
			// The source is decoded sampled against screenWidth before compressing, so the
			// thumbnail is not stored at full camera resolution.
			bm = ImageHelper.decodeSampledBitmap(context, path, screenWidth);
			if (bm != null) {
				bm.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
			}

			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bm == null) {
			thumbPath = null;
		}

		return thumbPath;
	}

	/**
	 * Returns 0 for a missing or empty path. Otherwise the player is prepared from a file
	 * descriptor, and the input stream is closed right after preparation. The duration in
	 * milliseconds passes through clampToMin, and the player is released in every case once
	 * created.
	 */
	public static long getAudioDuration(String path) {
		long duration = 0L;
		if (fileExists(path)) {
			MediaPlayer mp = new MediaPlayer();

			try {
				File file = new File(path.trim());
				FileInputStream fis = new FileInputStream(file);
				try {
					mp.reset();
					mp.setDataSource(fis.getFD());
					mp.prepare();
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			duration = clampToMin(mp.getDuration());
			mp.release();
		}
		return duration;
	}

	/**
	 * Width is always half the screen. Height is that width times the aspect ratio, capped at the
	 * width. Example: a 1080 px screen gives 540; a 4000x3000 upright photo gives ratio 0.75 and
	 * height 405. Rotated 90 degrees it gives ratio 1.33, which becomes 720 and is capped to 540.
	 */
	public static Map<String, Integer> calcHalfImageSize(Context context, String imagePath) {
		float ratio = 0.0F;
		int degrees = 0;
		int res_id = 0;
		// true when the image is not turned sideways
		boolean isUpright = false;

		float inW;
		// Paths starting with "R" are treated as "R.drawable.name" references and resolved by
		// name; "image_null" maps to the placeholder drawable. Only real files are checked for
		// EXIF rotation.
		if (!imagePath.startsWith("R") && !"image_null".equals(imagePath)) {
			degrees = getExifRotation(imagePath);
		} else if (imagePath.startsWith("R")) {
			String drawableName = imagePath.substring("R.drawable.".length(), imagePath.length());
			res_id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		} else {
			res_id = R.drawable.image_null;
		}

		if (degrees == 0 || degrees == 180) {
			isUpright = true;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight are filled without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		if (!imagePath.startsWith("R") && !"image_null".equals(imagePath)) {
			BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.decodeResource(context.getResources(), res_id, options);
		}

		inW = (float)options.outWidth;
		float inH = (float)options.outHeight;
		Map<String, Integer> sizeMap = new HashMap();
		int halfWidth = getScreenWidth(context) / 2;
		// For a 90 or 270 degree image the stored width and height are swapped relative to
		// display, so the ratio is inverted.
		ratio = isUpright ? inH / inW : inW / inH;
		float newH = (float)halfWidth * ratio;
		if (newH > (float)halfWidth) {
			newH = (float)halfWidth;
		}

		sizeMap.put("_width", halfWidth);
		sizeMap.put("_height", (int)newH);

		return sizeMap;
	}

	/**
	 * Fits an image into the screen width minus the edit_height dimension. Wider images shrink to
	 * that width, images narrower than a third grow to a third, and the rest keep their pixel
	 * size. Example: an available width of 1000 and an upright 2000x1500 image give 1000x750; a
	 * 200x200 image gives 333x333.
	 */
	public static Map<String, Integer> calcImageSize(Context context, String imagePath) {
		float ratio = 0.0F;
		int degrees = 0;
		int res_id = 0;
		// true when the image is not turned sideways
		boolean isUpright = false;

		float inW;
		if (!imagePath.startsWith("R") && !"image_null".equals(imagePath)) {
			degrees = getExifRotation(imagePath);
		} else if (imagePath.startsWith("R")) {
			String drawableName = imagePath.substring("R.drawable.".length(), imagePath.length());
			res_id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		} else {
			res_id = R.drawable.image_null;
		}

		if (degrees == 0 || degrees == 180) {
			isUpright = true;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (!imagePath.startsWith("R") && !"image_null".equals(imagePath)) {
			BitmapFactory.decodeFile(imagePath, options);
		} else {
			BitmapFactory.decodeResource(context.getResources(), res_id, options);
		}

		inW = (float)options.outWidth;
		float inH = (float)options.outHeight;
		Map<String, Integer> sizeMap = new HashMap();
		// Integer division is used for the thirds, so an available width of 1000 gives 333.
		int screenWidth = getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.edit_height);
		int screenHeight;
		if (inW > (float)screenWidth) {
			ratio = isUpright ? inH / inW : inW / inH;
			float newH = (float)screenWidth * ratio;

			sizeMap.put("_width", screenWidth);
			sizeMap.put("_height", (int)newH);
		} else if (inW < (float)(screenWidth / 3)) {
			ratio = isUpright ? inH / inW : inW / inH;
			screenHeight = screenWidth / 3;
			float newH = (float)screenHeight * ratio;
			sizeMap.put("_width", screenWidth / 3);
			sizeMap.put("_height", (int)newH);
		} else {
			// Sizes in the middle band are returned as decoded, without the rotation swap applied
			// in the other two bands.
			sizeMap.put("_width", (int)inW);
			sizeMap.put("_height", (int)inH);
		}

		return sizeMap;
	}

	public static CharSequence getRelativeTime(Context context, long timeStamp) {
		// Takes seconds. With minute resolution, anything under a minute starts with "0" and
		// becomes the "just" string.
		CharSequence relTime = DateUtils.getRelativeTimeSpanString(timeStamp * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
		return relTime.subSequence(0, 1).equals("0") ? context.getString(R.string.just) : relTime;
	}

	public static String formatTime(long timeSeconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date date = new Date(timeSeconds * 1000L);
		return sdf.format(date);
	}

	public static String formatDateTime(long timeSeconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date(timeSeconds * 1000L);
		return sdf.format(date);
	}

	/**
	 * Returns boxed whole Unix seconds; the millisecond remainder is discarded.
	 */
	public static Long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	// Random string of the given length made of the letters a to i
	public static String randomLetters(int length) {
		char[] chars = new char[length];
		Random rand = new Random();
		for (int i = 0; i < length; ++i) {
			chars[i] = (char) (rand.nextInt(9) + 'a');
		}
		return new String(chars);
	}

	public static String removeNewlines(String oldStr) {
		// Null stays null; "a\r\nb" becomes "ab".
		return oldStr != null ? Pattern.compile("\\r|\n").matcher(oldStr).replaceAll("") : null;
	}

	public static String replaceNewlinesWithSpace(String oldStr) {
		// Unlike removeNewlines, null gives "" here. Each CR and each LF becomes its own space, so
		// "a\r\nb" becomes "a  b" with two spaces.
		return oldStr != null ? Pattern.compile("\\r|\n").matcher(oldStr).replaceAll(" ") : "";
	}

	public static String stripWhitespace(String oldStr) {
		// The result has every whitespace character removed, and null stays null.
		return oldStr != null ? Pattern.compile("\\s*|\t|\r|\n").matcher(oldStr).replaceAll("") : null;
	}

	public static String normalizeSeparators(String oldStr) {
		// After whitespace is removed, each bracket turns into a comma, so "[a, b]" becomes
		// ",a,b,".
		return oldStr != null ? Pattern.compile("\\s*|\t|\r|\n").matcher(oldStr).replaceAll("").replace("[", ",").replace("]", ",") : null;
	}

	public static String escapeRegex(String oldStr) {
		// Backslash comes first in the list so the backslashes added for later characters are not
		// escaped again; "a.b(c)" becomes "a\.b\(c\)". A null input throws on contains.
		String[] regexAry = new String[] {"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
		int i = 0;

		for(int len = regexAry.length; i < len; ++i) {
			String curRegex = regexAry[i];
			if (oldStr.contains(curRegex)) {
				oldStr = oldStr.replace(curRegex, "\\" + curRegex);
			}
		}

		return oldStr;
	}

	public static String escapeLikePattern(String pattern) {
		// Slash is the escape character, so the query must declare ESCAPE '/'. It is replaced
		// first so the slashes added later are not doubled. The pattern is bound as a parameter,
		// so quotes stay as they are; "50%_off" becomes "50/%/_off".
		String ret = pattern.replace("/", "//").replace("[", "/[").replace("]", "/]").replace("%", "/%");
		return ret.replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
	}

	public static int spToPx(Context context, float sp) {
		Resources r = context.getResources();
		// Adding 0.5 before truncating rounds positive results to the nearest pixel; at a density
		// of 2.75, 10 units become 28 px.
		return (int)(r.getDisplayMetrics().scaledDensity * sp + 0.5F);
	}

	public static int dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		return (int)(r.getDisplayMetrics().density * dp + 0.5F);
	}

	/**
	 * The window service is read from any Context; getScreenHeight below casts to Activity
	 * instead, so it must be given an Activity.
	 */
	public static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)ctx.getSystemService("window");
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = ((Activity)ctx).getWindowManager();
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getExifRotation(String imgPath) {
		int degree = 0;

		try {
			ExifInterface exif = new ExifInterface(imgPath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotated orientations map to a rotation. All other values, and read failures,
			// give 0.
			switch(exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Reads the framework's status_bar_height dimension by name; it returns 0 when the
		// resource id is not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	public static int getActionBarHeight(Context context) {
		// Resolves the theme's actionBarSize attribute; it returns 0 when the theme does not set
		// it. The array is recycled after the single read.
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
		int actionBarHeight = (int)styledAttributes.getDimension(0, 0.0F);
		styledAttributes.recycle();
		return actionBarHeight;
	}

	/**
	 * Both positions are window coordinates, so their difference is the offset of viewToMeasure
	 * from relativeView. The same array is reused for the second lookup after the first is copied
	 * into the point.
	 */
	public static Point getViewOffset(View relativeView, View viewToMeasure) {
		int[] location = new int[] {0, 0};
		viewToMeasure.getLocationInWindow(location);
		Point point = new Point(location[0], location[1]);
		relativeView.getLocationInWindow(location);
		point.offset(-location[0], -location[1]);
		return point;
	}

	public static String getAppPackageName(Context context) {
		String displayName = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			// Returns the package name as read back through PackageInfo, or null when the lookup
			// throws NameNotFoundException.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			displayName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return displayName;
	}

	public static boolean isKnownUuid(String uuid) {
		boolean flag = false;

		// Exact string comparison over the fixed list; a null uuid matches nothing and gives
		// false.
		for (String s : appUuids) {
			if (s.equals(uuid)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static String escapeHtml(String html) {
		// "<b>" becomes "&#60b&#62", with no trailing semicolons; unescapeHtml reverses exactly
		// these two sequences. Null or empty input gives "".
		return !TextUtils.isEmpty(html) ? html.replace("<", "&#60").replace(">", "&#62") : "";
	}

	public static String unescapeHtml(String html) {
		return !TextUtils.isEmpty(html) ? html.replace("&#60", "<").replace("&#62", ">") : "";
	}

	/**
	 * Returns "" when the resource cannot be opened or read; the error is printed instead of
	 * thrown.
	 */
	public static String readRawResource(Context context, int rawResId) {
		String ret = "";

		try {
			InputStream is = context.getResources().openRawResource(rawResId);
			ret = readStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String readStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String curLine = "";

		StringBuffer sb;
		// A "\n" is appended after every line, including the last, so CRLF input is normalized and
		// non-empty output always ends with a newline. An empty stream gives "".
		for(sb = new StringBuffer(""); (curLine = br.readLine()) != null; sb.append("\n")) {
			sb.append(curLine);
		}

		try {
			isr.close();
			br.close();
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * Any exception from the lookup, not only NameNotFoundException, is reported as not installed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;

		try {
			PackageManager packageManager = context.getPackageManager();
			packageManager.getPackageInfo(packageName, 0);
			installed = true;
		} catch (Exception e) {
		}
		return installed;
	}

	public static void openAppSettings(Context context, String targetPackage) {
		Intent intent = new Intent();
		String pkgStr = "com.android.settings.ApplicationPkgName";
		// From API 9 the details screen is opened by action with a package: URI. Older releases
		// target the settings activity by class name and pass the package as an extra, keyed "pkg"
		// on API 8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", targetPackage, null));
		} else {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
				pkgStr = "pkg";
			}
			intent.setAction("android.intent.action.VIEW");
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(pkgStr, targetPackage);
		}
		context.startActivity(intent);
	}

	public static void openFacebookPage(Activity activity) {
		String fbPageUrl = activity.getString(R.string.url_facebook);

		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			if (appInfo.enabled) {
				fbPageUrl = concat("fb://facewebmodal/f?href=", fbPageUrl);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			openUrl(activity, fbPageUrl);
		} catch (Exception e) {
		}

	}

	public static boolean shouldUseGooglePlus(Context context) {
		// True only when the first package is absent and the second is present.
		return !isPackageInstalled(context, "com.facebook.katana") && isPackageInstalled(context, "com.google.android.apps.plus");
	}

	/**
	 * Turning focusability off makes the field lose focus; turning it back on lets it take focus
	 * again later.
	 */
	public static void refreshFocus(EditText editText) {
		editText.setFocusableInTouchMode(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);
	}

	public static void hideKeyboard(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void shareAudio(Context context, String subject, String text, String path) {
		Intent intent = new Intent("android.intent.action.SEND");
		// setFlags replaces any flags rather than adding to them. The chooser below is given
		// FLAG_ACTIVITY_NEW_TASK so it can start from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", text);
		intent.setType("audio/amr");
		intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(path)));
		intent = Intent.createChooser(intent, context.getString(R.string.domo_share_by));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void scanMediaFile(Context context, File file) {
		// This broadcast asks the media scanner to index the file so it shows up in media
		// providers.
		Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	/**
	 * Returns "" when external storage is not mounted. An empty name returns the .temp folder path
	 * without creating it. Any other name creates the missing parent folders and returns the full
	 * file path.
	 */
	public static String getTempFilePath(String aName) {
		String returnPath = "";
		if (!Environment.getExternalStorageState().equals("mounted")) {
			returnPath = "";
		} else {
			File file = new File(concat(storageRoot, "/", "MixNote", "/", ".temp", "/", aName));
			if (TextUtils.isEmpty(aName)) {
				returnPath = file.getParentFile().getAbsolutePath();
			} else {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				returnPath = file.getAbsolutePath();
			}
		}

		return returnPath;
	}

	public static void deleteFileQuietly(File aFile) {
		try {
			if (aFile.exists() && aFile.isFile()) {
				aFile.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With rewrite, an existing destination is deleted before copying; without it, the call
	 * returns false and leaves the file alone. A missing parent folder is created first. Data is
	 * copied in 1024-byte chunks, and both streams are closed in finally.
	 */
	public static boolean copyFile(String fromFile, String toFile, boolean rewrite) {
		boolean returnValue = false;
		File fromFileObj = new File(fromFile);
		if (fromFileObj.exists() && fromFileObj.isFile()) {
			File toFileObj = new File(toFile);
			if (toFileObj.exists()) {
				if (rewrite) {
					File oldFile = new File(toFile);
					oldFile.delete();
				} else {
					return returnValue;
				}
			} else if (!toFileObj.getParentFile().exists() && !toFileObj.getParentFile().mkdirs()) {
				return returnValue;
			}

			FileInputStream fromStream = null;
			FileOutputStream toStream = null;

			try {
				fromStream = new FileInputStream(fromFileObj);
				toStream = new FileOutputStream(toFileObj);
				byte[] bt = new byte[1024];

				int c;
				while((c = fromStream.read(bt)) != -1) {
					toStream.write(bt, 0, c);
				}
				// True only after the whole copy loop finishes. A missing source, a destination that
				// exists without rewrite, or a parent directory that cannot be created, gives false.
				returnValue = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (toStream != null) {
						toStream.close();
					}

					if (fromStream != null) {
						fromStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return returnValue;
	}

	public static String getVoiceDir(Context context) {
		return context.getDir("voice", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static void openWebsite(Context context) {
		openUrl(context, concat("http://", context.getString(R.string.about_internet_site)));
	}

	public static void openAppStore(Context context) {
		openUrl(context, concat("market://details?id=", context.getPackageName()));
	}

	public static void sendEmail(Context context, String text) {
		// ACTION_SENDTO with a mailto: URI limits the handlers to email apps; the subject is the
		// app name.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(concat("mailto:", context.getString(R.string.feedback_email))));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(context, intent);
	}

	// Draws the image vertically centered on the text line
	public static class CenteredImageSpan extends ImageSpan {
		public CenteredImageSpan(Drawable b) {
			super(b);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			Drawable b = this.getDrawable();
			canvas.save();
			// Centers the drawable in the line box: with top 0, bottom 60 and a 40 px drawable, it
			// is shifted down by 10.
			int transY = (bottom - top - b.getBounds().bottom) / 2 + top;
			canvas.translate(x, (float)transY);
			b.draw(canvas);
			canvas.restore();
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// When font metrics are requested, the line's ascent and descent are set around the
			// drawable's center. With a 40 px drawable and a 20 px font, centerY is 20, bottom 25
			// and top 15, so ascent is -25 and descent is 15, spanning the drawable's 40 px. The
			// width reported is the drawable's right bound.
			Drawable d = this.getDrawable();
			Rect rect = d.getBounds();
			if (fm != null) {
				Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
				int fontHeight = fmPaint.bottom - fmPaint.top;
				int drHeight = rect.bottom - rect.top;
				int centerY = drHeight / 2;
				int top = centerY - fontHeight / 4;
				int bottom = centerY + fontHeight / 4;
				fm.ascent = -bottom;
				fm.top = -bottom;
				fm.bottom = top;
				fm.descent = top;
			}
			return rect.right;
		}
	}
}
