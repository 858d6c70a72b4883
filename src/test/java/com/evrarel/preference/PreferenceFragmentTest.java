/*
 * Checks that tapping the shake switch on the settings screen writes its new boolean to the
 * default shared preferences before the click listener is called, and that the switch widget
 * follows that value. A fragment subclass records the stored value each time its listener runs.
 * The test shows that fragment in a real activity, lets the main looper finish its work, and
 * clicks the row twice. It then compares the recorded list with the expected states.
 */
package com.evrarel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;

import com.evrarel.frame.BaseActivity;
import com.evrarel.mixnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen rests on this: a switch of the settings XML has stored its new state when its listener runs. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

    public static class Settings extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        /**
         * One entry per listener call, holding the value stored at that moment; the whole list is
         * compared, so an extra or missing call also fails the test.
         */
        final List<Boolean> storedAtClick = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Must come after addPreferencesFromResource, because findPreference can only find a
            // key once the XML has added it.
            findPreference("call_shake_key").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Reads the saved value rather than the widget, with false as the default, so a
            // listener that ran before the store would record false and fail the first assertion.
            storedAtClick.add(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(preference.getKey(), false));
            return false;
        }
    }

    @Test
    public void switchStoresItsNewStateBeforeItsListenerRuns() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Settings settings = new Settings();
        activity.showFragment(settings);
        // Lets work posted to the main looper, such as showing the fragment, finish before the row
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        View row = settings.findPreference("call_shake_key").getView(null);
        assertTrue(row.isShown());
        Checkable toggle = (Checkable) row.findViewById(android.R.id.checkbox);

        // The first click must turn the switch from off to on, so the listener has to see true
        // already stored.
        row.performClick();
        assertEquals(Arrays.asList(true), settings.storedAtClick);
        assertTrue(toggle.isChecked());

        // The second click turns it back off; the list now holds both readings in the order they
        // were taken.
        row.performClick();
        assertEquals(Arrays.asList(true, false), settings.storedAtClick);
        assertEquals(false, toggle.isChecked());
    }
}
