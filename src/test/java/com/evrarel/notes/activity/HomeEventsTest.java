/*
 * Checks two behaviours of the home screen. The first is when the native ad slot appears, given
 * the trial start and the ad interval. The second is how the note list reacts to the note, tag and
 * import broadcasts and to the auto-sync reset. Each test starts from fresh(false), saves notes
 * straight into the database and launches MainActivity. It then changes preferences or rows before
 * relaunching or broadcasting. Counts on the all-notes list include one item beside the notes,
 * written as n + 1.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.HomeTestSupport.*;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.NoteListAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.util.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad slot behind the ad-free trial, and the broadcasts the home list reacts to. */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsTest {
    /**
     * One day in milliseconds, used to move the stored first-launch time back.
     */
    private static final long DAY = 86400000L;

    @Test
    public void adSlotShowsOnlyOnceTheTrialAndTheAdIntervalHavePassed() {
        // Six notes make sure a fourth row exists to carry the ad gap.
        Context app = fresh(false);
        for (int i = 0; i < 6; i++) {
            saveNote("Note " + i, null, null, null);
        }
        long now = System.currentTimeMillis();
        // The remote trial_day is 3: two days after the first launch the list has no ad.
        AppUtils.putPref(app, "trial_day", now - 2 * DAY);
        MainActivity home = launch();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.homeNativeAdsParent)).getChildCount());

        // Four days after, with no ad seen yet, the ad sits in a gap under the fourth note.
        AppUtils.putPref(app, "trial_day", now - 4 * DAY);
        home = launch();
        ViewGroup slot = (ViewGroup) home.findViewById(R.id.homeNativeAdsParent);
        assertEquals(1, slot.getChildCount());
        assertTrue(((ViewGroup) slot.findViewById(R.id.adView)).getChildAt(0) instanceof NativeExpressAdView);
        // The ad is not a list item. It shows as extra decoration below the fourth row, so the gap
        // between the decorated bottom and the view bottom must equal native_ads_height.
        RecyclerView all = page(home, NoteListAdapter.class);
        View fourth = row(all, 3);
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.native_ads_height),
                all.getLayoutManager().getDecoratedBottom(fourth) - fourth.getBottom());
        // Seen on screen, it starts the ad interval (2 h): the next start shows none.
        frames(home);
        // Drawing frames counts as the ad being seen. ad_interval_hours then holds a time no
        // earlier than the test's start, and the relaunch below shows no ad.
        assertTrue(AppUtils.getPrefLong(app, "ad_interval_hours", 0) >= now);
        home = launch();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.homeNativeAdsParent)).getChildCount());
    }

    @Test
    public void noteBroadcastsRefreshTheListAndTheSyncTimerRestarts() {
        Context app = fresh(false);
        // Creates the Work tag and keeps its id for the tagged note and the tag's deletion later.
        long work = tag("Work");
        long first = saveNote("First", null, null, null);
        MainActivity home = launch();
        RecyclerView all = page(home, NoteListAdapter.class);

        // create_note: a note saved by the editor appears.
        long second = saveNote("Second", null, null, null);
        // The broadcast carries tag -1 and the new note's id. The list grows from one note to two,
        // plus the extra item.
        app.sendBroadcast(new Intent("create_note").putExtra("_tag", -1L).putExtra("_id", second));
        settle();
        assertEquals(2 + 1, all.getAdapter().getItemCount());

        // update_note: its edit shows.
        ContentValues edit = new ContentValues();
        edit.put("_home_content", "Second, edited");
        edit.put("_date", AppUtils.currentTimeSeconds() + 10);
        // The edit goes straight into the database, so the list shows "Second, edited" only if the
        // update_note broadcast makes it reload.
        DatabaseHelper.getDatabase().update("Note", edit, "_id = ?", new String[]{String.valueOf(second)});
        app.sendBroadcast(new Intent("update_note").putExtra("_id", second));
        settle();
        rowWith(all, "Second, edited");

        // del_note: the note opened from the list and deleted in the editor leaves it.
        rowWith(all, "First").performClick();
        NoteRepository.updateRecoverState(0, String.valueOf(first));
        app.sendBroadcast(new Intent("del_note"));
        settle();
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        rowWith(all, "Second, edited");

        // tag.refresh: the tag shown was deleted in the tag manager, so all notes come back.
        saveNote("Tagged", null, null, null, String.valueOf(work));
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Picking the first drawer entry filters the list to Work and puts the tag name in the
        // title.
        row((RecyclerView) home.findViewById(R.id.menuRecyclerView), 0).performClick();
        settle();
        assertEquals("Work", title(home));
        // With the tag deleted, tag.refresh brings back the app title and all three notes.
        NoteRepository.deleteTag(String.valueOf(work));
        app.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
        settle();
        assertEquals("MixNote", title(home));
        assertEquals(2 + 1, all.getAdapter().getItemCount());

        // all.refresh (after an import): the new notes show.
        saveNote("Imported", null, null, null);
        app.sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
        settle();
        assertEquals(3 + 1, all.getAdapter().getItemCount());

        // With cloud sync on, a sync starts 30 minutes after the timer is reset.
        AppUtils.putPref(app, "could_note_key", true);
        shadowOf((Application) app).clearStartedServices();
        app.sendBroadcast(new Intent("com.evrarel.notes.ACTION_RESET_AUTO_SYNC_INTERVAL"));
        // After 29 minutes nothing has started, and two more minutes start RestoreService.
        // Together these bracket the 30-minute delay.
        idle(29 * 60000L);
        assertNull(shadowOf((Application) app).getNextStartedService());
        idle(2 * 60000L);
        assertEquals(RestoreService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
    }
}
