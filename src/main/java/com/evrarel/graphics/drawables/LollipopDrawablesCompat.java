/*
 * Loads a drawable resource against the given theme and sets it as the view's background through
 * ViewCompat, so theme attributes in the drawable resolve.
 */
package com.evrarel.graphics.drawables;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

/** Sets a (ripple) drawable resource as a view's background. */
public class LollipopDrawablesCompat {

    public static void setBackground(View view, int drawableRes, Resources.Theme theme) {
        // With a null theme, theme attributes in the drawable are not resolved.
        ViewCompat.setBackground(view, ResourcesCompat.getDrawable(view.getResources(), drawableRes, theme));
    }

    /**
     * inScrollContainer: the view sits in a scrolling list. The platform ripple (API 21+) already
     * delays its pressed state there, so the flag needs no handling of its own.
     */
    public static void setBackground(View view, int drawableRes, Resources.Theme theme, boolean inScrollContainer) {
        setBackground(view, drawableRes, theme);
    }
}
