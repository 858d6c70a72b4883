/*
 * Re-exports resource ids of the app's R in one class, grouped by resource type, so code can refer
 * to them through this class. Each constant copies the matching R value.
 */
package com.evrarel.res;

import com.evrarel.mixnote.R;

/** The app's resource ids that the library classes (images, preferences) use. */
public final class AppResourceIds {

    public static final class drawable {
        public static final int transparent = R.drawable.transparent;
    }

    public static final class attr {
        public static final int CheckBoxPreferenceStyle = R.attr.CheckBoxPreferenceStyle;
    }

    public static final class layout {
        public static final int preference_widget_switch = R.layout.preference_widget_switch;
        public static final int preference_seekbar_dialog = R.layout.preference_seekbar_dialog;
    }

    public static final class id {
        public static final int preference_seekbar = R.id.preference_seekbar;
    }
}
