/*
 * Checks the editor's tag panel: at most six tags checked at once, a new tag added by name, and
 * the checked set stored on the note as a comma list. The test seeds seven tags, opens a new note
 * through EditorSupport, types text so the note is kept, and opens the panel from the menu. It
 * then drives the rows and the add field, tagRow and addTag, and reads Note._tag_id once the back
 * key has saved the note.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The tags panel: check up to 6 tags, add a new one; the checked tags are saved with the note. */
@RunWith(RobolectricTestRunner.class)
public class EditorTagsTest {

    /** The row of the tag panel showing this name. */
    private static View tagRow(EditActivity editor, String name) {
        // Lays out first so the panel's RecyclerView has child views to search.
        EditorSupport.layout(editor);
        RecyclerView tags = (RecyclerView) editor.findViewById(R.id.edit_tag_recyclerview);
        for (int i = 0; i < tags.getChildCount(); i++) {
            View row = tags.getChildAt(i);
            // Exact match on the shown name, among the attached rows only.
            if (((android.widget.TextView) row.findViewById(R.id.edit_allText_item)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no tag row " + name);
    }

    /** "+", then the name and Enter typed on the soft keyboard. */
    private static void addTag(EditActivity editor, String name) {
        // The add button opens the name field; its input connection then takes text as a soft
        // keyboard would, and "\n" acts as Enter.
        editor.findViewById(R.id.edit_add_tag).performClick();
        InputConnection keyboard = editor.findViewById(R.id.edittext_add_tag).onCreateInputConnection(new EditorInfo());
        keyboard.commitText(name, 1);
        keyboard.commitText("\n", 1);
    }

    @Test
    public void checksUpToSixTagsAndAddsANewOne() throws Exception {
        EditorSupport.freshStart();
        List<String> ids = new ArrayList<>();
        // Seven tags, t1 to t7, one more than the limit; their _id values are kept in order for
        // the final check.
        for (int i = 1; i <= 7; i++) {
            ContentValues tag = new ContentValues();
            tag.put("_tag", "t" + i);
            tag.put("_date", i);
            tag.put("_recover", 0);
            tag.put("_random_id", "r" + i);
            ids.add(String.valueOf(DatabaseHelper.getDatabase().insert("Tag", null, tag)));
        }
        EditActivity editor = EditorSupport.newNote();
        ((EditText) ((RecyclerView) editor.findViewById(R.id.editRecyclerView)).getChildAt(0).findViewById(R.id.addEditText)).setText("tagged");
        shadowOf(editor).clickMenuItem(R.id.tool_menu_tag);
        EditorSupport.settle();
        View add = editor.findViewById(R.id.edit_add_tag);

        for (int i = 1; i <= 7; i++) {
            tagRow(editor, "t" + i).performClick();
        }
        // The seventh is refused.
        assertEquals(editor.getString(R.string.tag_prompt), ShadowToast.getTextOfLatestToast());
        // With six tags checked, the add button is hidden.
        assertEquals(View.GONE, add.getVisibility());
        // Unchecking t6 brings the count to five and shows the add button again.
        tagRow(editor, "t6").performClick();
        assertEquals(View.VISIBLE, add.getVisibility());

        // Baseline count, so the failed additions below can be shown to add nothing.
        int tags = DataTestSupport.count("select count(*) from Tag");
        // A blank name adds nothing; a name already there is not added twice.
        addTag(editor, "   ");
        addTag(editor, "t1");
        assertEquals(editor.getString(R.string.tag_repeat), ShadowToast.getTextOfLatestToast());
        assertEquals(tags, DataTestSupport.count("select count(*) from Tag"));
        addTag(editor, "trip");
        String trip = EditorSupport.column("select _id from Tag where _tag = ?", "trip").get(0);
        // t1 to t5 plus the new tag make six checked again, so add is hidden once more.
        assertEquals(View.GONE, add.getVisibility());

        EditorSupport.back(editor);
        // The new tag first, then t1..t5; t6 was unchecked, t7 refused.
        assertEquals("," + trip + "," + String.join(",", ids.subList(0, 5)) + ",", EditorSupport.column("select _tag_id from Note").get(0));
    }
}
