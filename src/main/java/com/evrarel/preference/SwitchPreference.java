/*
 * Check box preference that uses a switch as its widget layout when it is built through the one-
 * or two-argument constructor.
 */
package com.evrarel.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.evrarel.res.AppResourceIds;

public class SwitchPreference extends CheckBoxPreference {
    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, AppResourceIds.attr.CheckBoxPreferenceStyle);
        // The three-argument constructor does not run this line, so it keeps the parent's widget
        // layout.
        setWidgetLayoutResource(AppResourceIds.layout.preference_widget_switch);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
