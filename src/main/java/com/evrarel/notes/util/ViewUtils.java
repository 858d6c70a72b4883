/*
 * Helpers for looking up views and hit-testing screen coordinates.
 */
package com.evrarel.notes.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

	/**
	 * Returns the view cast to the caller's type, or null when the lookup throws. The cast is
	 * unchecked, so a wrong type fails with ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends View> E findView(Activity activity, int id) {
		View v = null;
		try {
			v = activity.findViewById(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (E) v;
	}

	/**
	 * Moves the drawing rect into screen coordinates. An unscrolled 50x30 view at screen (100,200)
	 * covers x 100..150 and y 200..230, and Rect.contains counts the left and top edges but not
	 * the right and bottom.
	 */
	public static boolean isPointInView(View views, int x, int y) {
		Rect rect = new Rect();
		views.getDrawingRect(rect);
		int[] location = new int[2];
		views.getLocationOnScreen(location);
		rect.left = location[0];
		rect.top = location[1];
		rect.right += location[0];
		rect.bottom += location[1];
		return rect.contains(x, y);
	}

}
