/*
 * Adds a checked state to Preference. The constructor loads the state from the shared preferences,
 * setChecked writes it back and rebinds the row, and onBindView pushes it into the checkbox view.
 */
package com.evrarel.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.evrarel.mixnote.R;

/**
 * A two-state preference kept as a boolean under its key in the default SharedPreferences
 * (android:defaultValue until first set). A click stores the new state before the click listener
 * runs.
 */
public class CheckBoxPreference extends Preference {
    private boolean checked;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A widgetLayout set in XML wins; the default checkbox layout is used only when there is
        // none.
        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(R.layout.preference_widget_checkbox);
        }
        boolean defaultValue = attrs != null && attrs.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false);
        // Without a key the state starts false and is never stored, so it lives only in this
        // object.
        checked = getKey() != null && getSharedPreferences().getBoolean(getKey(), defaultValue);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (getKey() != null) {
            getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        }
        notifyChanged();
    }

    @Override
    protected void onClick() {
        setChecked(!checked);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View checkbox = view.findViewById(android.R.id.checkbox);
        if (checkbox instanceof Checkable) {
            ((Checkable) checkbox).setChecked(checked);
        }
    }
}
