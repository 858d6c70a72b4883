/*
 * Builds Preference objects by reflection from an XML resource and lays their rows out in a
 * vertical list inside a scroll view. Preferences can be added before the view exists. Until init
 * creates the list, bindPreferences does nothing. It runs again after each add or clear, so the
 * list always mirrors the collection.
 */
package com.evrarel.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrarel.frame.BaseFragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the preferences of an XML resource as a list. The root element (PreferenceScreen) holds
 * the preferences; each element names its class, in full or within this package.
 */
public class PreferenceFragment extends BaseFragment {
    private final List<Preference> preferences = new ArrayList<>();
    private LinearLayout listView;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(mActivity);
        listView = new LinearLayout(mActivity);
        listView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listView);
        rootView = scrollView;
        bindPreferences();
    }

    public void addPreferencesFromResource(int xmlResId) {
        XmlResourceParser parser = getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Depth 1 is the root element, so it is skipped. Every deeper start tag, at any
                // nesting, becomes one preference in document order.
                if (type != XmlPullParser.START_TAG || parser.getDepth() == 1) {
                    continue;
                }
                String name = parser.getName();
                // A name without a dot, such as CheckBoxPreference, is looked up in this package.
                // The class needs a public (Context, AttributeSet) constructor.
                Class<?> cls = Class.forName(name.indexOf('.') < 0 ? "com.evrarel.preference." + name : name);
                preferences.add((Preference) cls.getConstructor(android.content.Context.class, AttributeSet.class)
                        .newInstance(getActivity(), attrs));
            }
        } catch (Exception e) {
            // Any failure, from an unknown class to a missing constructor, is rethrown with the
            // resource id, so a bad XML fails at once.
            throw new IllegalArgumentException("Cannot inflate preferences " + xmlResId, e);
        } finally {
            parser.close();
        }
        bindPreferences();
    }

    public void removePreferenceScreen() {
        preferences.clear();
        bindPreferences();
    }

    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            // key must be non-null. Preferences without a key never match, and the first one with
            // a matching key wins.
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    private void bindPreferences() {
        if (listView == null) {
            return;
        }
        listView.removeAllViews();
        for (Preference preference : preferences) {
            listView.addView(preference.getView(listView));
        }
    }
}
