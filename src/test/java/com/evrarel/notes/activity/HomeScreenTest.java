/*
 * Drives the launcher activity through Robolectric and checks what a user sees: first-run seeding,
 * the four pages of the pager, the list/grid toggle of the all page, the drawer's tag filter and
 * fixed rows, and the back key. Each test starts from fresh(), which resets the database and the
 * frame timing. It then uses launch() or a hand-built lifecycle. After every action it calls
 * settle(), so background loaders finish and post before anything is asserted. Rows are read
 * through row(), which forces a layout pass, so the indexes used are adapter positions.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.HomeTestSupport.*;
import static com.evrarel.notes.data.DataTestSupport.count;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.NoteListAdapter;
import com.evrarel.notes.adapter.NoteStaggeredAdapter;
import com.evrarel.notes.adapter.PhotoAdapter;
import com.evrarel.notes.adapter.TodoAdapter;
import com.evrarel.notes.adapter.VoiceAdapter;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher's home screen, its pages and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void firstStartSeedsTheHelpTagAndNotesAndShowsThem() {
        // Passing true leaves the first-run flag unset, so this launch runs the seeding.
        fresh(true);
        MainActivity home = launch();

        // There is exactly one help tag, with its fixed id. The four help notes are matched by the
        // ids kept in AppUtils.appUuids, and the fourth of them is the locked one.
        assertEquals(1, count("select count(*) from Tag where _tag = 'Tips' and _random_id = '563d2d1d-8b87-4413-ac6a-6eca1a003a4e'"));
        assertEquals(4, count("select count(*) from Note where _random_id in (?, ?, ?, ?)", AppUtils.appUuids));
        assertEquals(1, count("select count(*) from Note where key_lock_notes = 1 and _random_id = ?", AppUtils.appUuids[3]));
        // The launch sets this flag, and the flag is what keeps later launches from seeding again.
        assertTrue(AppUtils.getPrefBoolean(home, "isFirstInApp", false));

        // The list shows the three help notes that are not private, under the app's name.
        assertEquals("MixNote", title(home));
        RecyclerView all = page(home, NoteListAdapter.class);
        // The adapter counts one item beyond the notes: three unlocked help notes plus one gives
        // 4. The same +1 shows in every note-list count below.
        assertEquals(3 + 1, all.getAdapter().getItemCount());
        assertTrue(text(row(all, 0), R.id.card_item_message).startsWith("Welcome to"));

        // The drawer lists the help tag with its three visible notes, then the seven fixed rows.
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.menuRecyclerView);
        // One tag row plus seven fixed rows. The tag row's size column counts only the three
        // visible notes, not the locked one.
        assertEquals(8, menu.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.left_more_btn).getVisibility());
        assertEquals("Tips", text(row(menu, 0), R.id.tagText));
        assertEquals("3", text(row(menu, 0), R.id.tagSize));

        // A second start seeds nothing more.
        launch();
        assertEquals(4, count("select count(*) from Note"));
        assertEquals(1, count("select count(*) from Tag"));
    }

    @Test
    public void pagesSwitchTheAllPageTogglesListAndGridAndTheToolbarHidesOnScroll() throws Exception {
        // False marks seeding as done, so only the notes saved here exist.
        fresh(false);
        // Only this note has text and a photo, so it is what the to-do and photo pages show. The
        // twelve plain notes only fill the all page so that it can scroll.
        saveNote("Shopping", "buy milk", png("p.png"), null);
        for (int i = 0; i < 12; i++) {
            saveNote("Note " + i, null, null, null);
        }
        MainActivity home = launch();
        ViewPager pager = (ViewPager) home.findViewById(R.id.homeListViewPager);
        RecyclerView all = page(home, NoteListAdapter.class);
        assertEquals(13 + 1, all.getAdapter().getItemCount());

        home.findViewById(R.id.home_classify_todo).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        // On the to-do page the note's content is in row 1, not row 0.
        assertEquals("buy milk", text(row(page(home, TodoAdapter.class), 1), R.id.touch_todo_content));

        home.findViewById(R.id.home_classify_img).performClick();
        settle();
        // The photo button leads to page 3; the voice page is page 2.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(1 + 1, page(home, PhotoAdapter.class).getAdapter().getItemCount());
        assertFalse(emptyShown(page(home, PhotoAdapter.class)));

        // No voice note: the voice page shows its placeholder.
        pager.setCurrentItem(2);
        settle();
        assertTrue(emptyShown(page(home, VoiceAdapter.class)));

        // From another page the first click only switches back to page 0. The second click, made
        // on page 0, swaps to the staggered grid and saves the choice in CLASSIFY_IS_STAG. The
        // third swaps back and clears it.
        home.findViewById(R.id.home_classify_all).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        home.findViewById(R.id.home_classify_all).performClick();
        settle();
        assertTrue(all.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertTrue(all.getAdapter() instanceof NoteStaggeredAdapter);
        assertTrue(AppUtils.getPrefBoolean(home, "CLASSIFY_IS_STAG", false));
        home.findViewById(R.id.home_classify_all).performClick();
        settle();
        assertTrue(all.getAdapter() instanceof NoteListAdapter);
        assertFalse(AppUtils.getPrefBoolean(home, "CLASSIFY_IS_STAG", true));

        View bar = home.findViewById(R.id.toolbarContainer);
        // Scrolling 400 px down slides the toolbar up, giving a negative translation. Scrolling
        // the same amount back returns it to exactly 0.
        all.scrollBy(0, 400);
        settle();
        assertTrue(bar.getTranslationY() < 0);
        all.scrollBy(0, -400);
        settle();
        assertEquals(0f, bar.getTranslationY(), 0f);
    }

    @Test
    public void drawerFiltersByTagReturnsToAllCollapsesTagsAndOpensItsRows() throws Exception {
        fresh(false);
        long work = tag("Work");
        // The tag's row id, passed as a string, ties this note to the tag; the next note has no
        // tag.
        saveNote("At work", null, null, null, String.valueOf(work));
        saveNote("At home", null, null, null);
        // A slow start: a reload ends before the first tag list reaches the drawer; the arrow still shows.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the create step is run, so a reload can start and finish within the 500 ms of real
        // time before start and resume. The drawer must still show the arrow when the tag list
        // arrives late.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, launch).create();
        start.get().reloadNotesInBackground();
        Thread.sleep(500);
        MainActivity home = start.start().postCreate(null).resume().visible().get();
        settle();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.menuRecyclerView);
        assertEquals(View.VISIBLE, home.findViewById(R.id.left_more_btn).getVisibility());
        RecyclerView all = page(home, NoteListAdapter.class);
        // Both notes, plus the extra item.
        assertEquals(2 + 1, all.getAdapter().getItemCount());

        drawer.openDrawer(GravityCompat.START, false);
        // Row 0 is the Work tag. Selecting it filters the list to its one note, titles the screen
        // with the tag name and marks the row selected.
        row(menu, 0).performClick();
        settle();
        assertEquals("Work", title(home));
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        assertTrue(text(row(all, 0), R.id.card_item_message).startsWith("At work"));
        assertTrue(row(menu, 0).isSelected());
        // The drawer closes through an animation that only advances on draw, so frames() must run
        // before its state is read.
        frames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // allTagClick brings back the app title and both notes.
        home.findViewById(R.id.allTagClick).performClick();
        settle();
        assertEquals("MixNote", title(home));
        assertEquals(2 + 1, all.getAdapter().getItemCount());

        // The arrow folds the user tags away and brings them back.
        drawer.openDrawer(GravityCompat.START, false);
        home.findViewById(R.id.left_more_btn).performClick();
        settle();
        // Folding removes the one tag row, so 8 becomes 7.
        assertEquals(7, menu.getAdapter().getItemCount());
        home.findViewById(R.id.left_more_btn).performClick();
        settle();
        assertEquals(8, menu.getAdapter().getItemCount());

        // Rows after the tag: -7 tags, -2 trash, -4 rate, -3 share, -8 social, -6 help, -5 about.
        int[][] screens = {{1, 6}, {2, 3}, {6, 7}, {7, 9}};
        for (int[] screen : screens) {
            row(menu, screen[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(AgentActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(screen[1], started.getIntExtra("extra_fragment", -1));
        }
        home.findViewById(R.id.left_set_btn).performClick();
        // The settings button starts the same activity with screen 8.
        assertEquals(8, shadowOf(home).getNextStartedActivity().getIntExtra("extra_fragment", -1));
        // Rows 3 and 5 open a web address instead of an in-app screen.
        row(menu, 3).performClick();
        assertEquals("http://www.example.com", shadowOf(home).getNextStartedActivity().getDataString());
        row(menu, 5).performClick();
        assertEquals("https://www.facebook.com/sample.page/", shadowOf(home).getNextStartedActivity().getDataString());

        // Share asks for storage first, and goes on once it is granted.
        row(menu, 4).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(3, shadowOf(home).getLastRequestedPermission().requestCode);
        answerPermissions(home, true);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
    }

    @Test
    public void backClosesTheDrawerLeavesSelectionThenExitsOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        fresh(false);
        saveNote("One", null, null, null);
        MainActivity home = launch();
        // No user tags: the drawer's arrow stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.left_more_btn).getVisibility());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, so no exit toast counts yet.
        back(home);
        frames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, ShadowToast.shownToastCount());

        RecyclerView all = page(home, NoteListAdapter.class);
        // A long press puts the row in delete mode. The next back leaves that mode instead of
        // arming the exit.
        row(all, 0).performLongClick();
        settle();
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.home_item_del_layout).getVisibility());

        back(home);
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.home_item_del_layout).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // The first plain back press only shows the toast.
        back(home);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s of real time lets the two-second window lapse. The next press then counts
        // as a first press again: it shows a second toast and does not finish.
        Thread.sleep(2100);
        back(home);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());
        // A prompt press after that toast finishes the activity.
        back(home);
        assertTrue(home.isFinishing());
    }
}
