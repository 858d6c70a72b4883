/*
 * Opens the help, about and info-card screens from their fragment intents and checks what they
 * show and what they start. Screens open through ScreenSupport.open, which also waits for their
 * loading threads. Taps are judged by the next started activity's intent: its fragment number and
 * id for a help page, its action and data for the about links. A help page opened read-only must
 * show no trash or replace item after the menu is rebuilt. The info card takes its content from a
 * JSON string extra and closes itself when that string is not JSON.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Help cards, a help page read-only, about, an info card from its JSON extra. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpTest {

    @Test
    public void helpCardsOpenTheirPages() {
        // createFragmentIntent picks the screen by its number; the texts read include the toolbar
        // title.
        AgentActivity help = open(AgentActivity.class, AgentActivity.createFragmentIntent(DataTestSupport.app(), 7));
        RecyclerView cards = (RecyclerView) help.findViewById(R.id.help_recycler);
        assertEquals(4, cards.getAdapter().getItemCount());
        assertTrue(texts(help).contains(help.getString(R.string.help)));

        // row() looks only at rows the RecyclerView has laid out, so the card must be on screen.
        row(cards, "Tags, search and trash").performClick();
        Intent page = nextStarted();
        // The page is opened in the same activity class with a different fragment number and an
        // _id choosing which page it shows.
        assertEquals(4, page.getIntExtra("extra_fragment", -1));
        assertEquals(2, page.getIntExtra("_id", -1));

        AgentActivity browse = open(AgentActivity.class, page);
        String shown = String.join("\n", texts(browse));
        assertTrue(shown, shown.contains("The search button finds notes by their text."));
        assertTrue(shown.contains("Long-press notes in the list to select several at once"));
        // The page shows only its own section, not text belonging to another page.
        assertFalse(shown.contains("Welcome to MixNote"));
        // The menu is rebuilt and the looper settled before it is read, so a missing item means
        // the screen chose not to add it.
        browse.invalidateOptionsMenu();
        settle();
        assertNull(browse.toolbar.getMenu().findItem(R.id.browse_menu_trash));
        assertNull(browse.toolbar.getMenu().findItem(R.id.browse_menu_replace));
    }

    @Test
    public void aboutShowsVersionAndOpensItsLinks() {
        AgentActivity about = open(AgentActivity.class, AgentActivity.createFragmentIntent(DataTestSupport.app(), 9));
        assertTrue(texts(about).contains("v1.0"));
        RecyclerView rows = (RecyclerView) about.findViewById(R.id.about_recycler_view);

        row(rows, "www.example.com").performClick();
        // Each link row starts a view intent whose data string is the target, read through
        // nextStarted().
        assertEquals("http://www.example.com", nextStarted().getDataString());
        row(rows, about.getString(R.string.about_email)).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        row(rows, about.getString(R.string.about_update)).performClick();
        assertEquals("market://details?id=" + about.getPackageName(), nextStarted().getDataString());
        // This link is a separate view, not a row of the list, so it is tapped by its id.
        about.findViewById(R.id.about_twitter).performClick();
        assertEquals("https://twitter.com/sample_account", nextStarted().getDataString());
    }

    @Test
    public void infoCardFromItsJsonExtra() {
        Intent intent = AgentActivity.createFragmentIntent(DataTestSupport.app(), 5)
                .putExtra("com.evrarel.notes.EXTRA_DATA_JSON",
                        "{\"id\":\"7\",\"title\":\"New backup\",\"message\":\"Back up your notes\",\"url\":\"https://example.com/b\"}");
        AgentActivity card = open(AgentActivity.class, intent);
        List<String> shown = texts(card);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("New backup", "Back up your notes",
                card.getString(R.string.info_card_open))));
        // Showing the card stores a flag under "info_card_" plus the JSON id: id "7" gives the key
        // "info_card_7".
        assertTrue(AppUtils.getPrefBoolean(card, "info_card_7", false));
        card.findViewById(R.id.fragment_infos_card_button1).performClick();
        assertEquals("https://example.com/b", nextStarted().getDataString());

        // A string that does not parse as JSON leaves no card to show, and the screen finishes at
        // once.
        AgentActivity broken = open(AgentActivity.class, AgentActivity.createFragmentIntent(DataTestSupport.app(), 5)
                .putExtra("com.evrarel.notes.EXTRA_DATA_JSON", "not json"));
        assertTrue(broken.isFinishing());
    }
}
