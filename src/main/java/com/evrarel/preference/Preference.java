/*
 * Holds the state of one settings row and renders it into a view that is inflated the first time
 * it is needed. The constructor reads the XML attributes. Setters change fields and call
 * notifyChanged, which rebinds only after getView has made the row. Subclasses hook in through
 * onBindView to draw extra state and through onClick to act on a click, which performClick runs
 * before the listener.
 */
package com.evrarel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.mixnote.R;

/**
 * A row of a PreferenceFragment: title, summary and an optional widget, read from the android:key,
 * title, summary, enabled and widgetLayout attributes of its XML element.
 */
public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final String key;
    private CharSequence title;
    private CharSequence summary;
    private boolean enabled;
    private int widgetLayoutResId;
    private OnPreferenceClickListener clickListener;
    private View view;

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A missing enabled attribute, or no attributes at all, leaves the preference enabled. A
     * missing widgetLayout gives 0, which means no widget.
     */
    public Preference(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        key = attrs == null ? null : attrs.getAttributeValue(ANDROID_NS, "key");
        title = getText(attrs, "title");
        summary = getText(attrs, "summary");
        enabled = attrs == null || attrs.getAttributeBooleanValue(ANDROID_NS, "enabled", true);
        widgetLayoutResId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "widgetLayout", 0);
    }

    private CharSequence getText(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        // An attribute given as a resource reference such as @string/x is resolved through the
        // context. A literal string is returned as written, and an absent attribute as null.
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public String getKey() {
        return key;
    }

    protected SharedPreferences getSharedPreferences() {
        // Every preference built on the same app shares the default SharedPreferences file.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setWidgetLayoutResource(int widgetLayoutResId) {
        this.widgetLayoutResId = widgetLayoutResId;
    }

    protected int getWidgetLayoutResource() {
        return widgetLayoutResId;
    }

    /** The row of this preference, made on the first call. */
    public View getView(ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.preference_item, parent, false);
            // The widget is inflated into the row's widget_frame only on the first call, so
            // changing the widget layout after the row exists does not change it.
            if (widgetLayoutResId != 0) {
                inflater.inflate(widgetLayoutResId, (ViewGroup) view.findViewById(android.R.id.widget_frame));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
        }
        // Rebinding on every call means a row that is added again shows the current title, summary
        // and enabled state.
        onBindView(view);
        return view;
    }

    protected void onBindView(View view) {
        ((TextView) view.findViewById(android.R.id.title)).setText(title);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setText(summary);
        // A null or empty summary hides its line, so the title alone fills the row.
        summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
        view.setEnabled(enabled);
        // A disabled row is dimmed to half opacity.
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    protected void notifyChanged() {
        if (view != null) {
            onBindView(view);
        }
    }

    /** A click on the row: the preference's own action first, then the click listener. */
    public void performClick() {
        // A disabled preference ignores clicks: neither onClick nor the listener runs.
        if (!enabled) {
            return;
        }
        onClick();
        if (clickListener != null) {
            // The listener's boolean result is not used.
            clickListener.onPreferenceClick(this);
        }
    }

    protected void onClick() {
    }
}
