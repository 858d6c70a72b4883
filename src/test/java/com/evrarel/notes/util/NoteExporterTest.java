/*
 * Round-trips a note and its tags through NoteExporter's JSON files. setUp builds a fresh database
 * with one tag, then one note holding content, a to-do, an image, a voice file and that tag. The
 * first test exports the note and tags and parses them back. The second also packs the exported
 * folders into a password-protected backup, wipes the tables, preferences and folders, unpacks the
 * backup and parses the restored files.
 */
package com.evrarel.notes.util;

import static com.evrarel.notes.data.DataTestSupport.count;
import static com.evrarel.notes.data.DataTestSupport.file;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.evrarel.notes.data.ContentItem;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.data.NoteHeader;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.data.TodoItem;
import com.evrarel.notes.data.VoiceRecord;
import com.evrarel.notes.service.RestoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NoteExporterTest {
    private Context ctx;
    /**
     * Row id of the "work" tag, passed to saveNote so the note carries it.
     */
    private String tagId;
    private long noteId;

    @Before
    public void setUp() throws Exception {
        ctx = DataTestSupport.app();
        DataTestSupport.freshDatabase();
        ContentValues tag = new ContentValues();
        tag.put("_tag", "work");
        // Date 1234 and random id "tag-uuid" are checked again after the tag file is parsed.
        tag.put("_date", 1234L);
        tag.put("_random_id", "tag-uuid");
        tagId = String.valueOf(DatabaseHelper.getDatabase().insert("Tag", null, tag));
        // Arguments in order: title, to-do text, image path, voice path and the tag id.
        noteId = saveNote("Shopping", "milk", file(AppUtils.getImageDir(ctx), "p.jpg", "jpeg").getAbsolutePath(),
                file(AppUtils.getVoiceDir(ctx), "v.amr", "amr").getAbsolutePath(), tagId);
    }

    /** Reads one exported note back: its header, its items in order and its tags. */
    private static Map<String, Object> readNote(File json) {
        // Parses the file back into "_array_info", "Note" and "Tag" entries.
        return NoteExporter.parseNoteBundle(NoteExporter.readFileText(json.getAbsolutePath()));
    }

    private static void assertSameNote(Map<String, Object> bundle, String randomId) {
        assertEquals(randomId, ((NoteHeader) bundle.get("_array_info")).randomId);
        // The items keep their saved order: content, to-do, image, voice.
        List<?> items = (List<?>) bundle.get("Note");
        assertEquals("Shopping", ((ContentItem) items.get(0)).text);
        assertEquals("milk", ((TodoItem) items.get(1)).content);
        // Media items hold the bare file name, not the absolute path they were saved with.
        assertEquals("p.jpg", ((ImageRecord) items.get(2)).path);
        assertEquals("v.amr", ((VoiceRecord) items.get(3)).path);
        assertEquals(1, ((VoiceRecord) items.get(3)).voiceType);
        assertEquals("tag-uuid", ((TagItem) ((List<?>) bundle.get("Tag")).get(0)).randomId);
    }

    @Test
    public void exportsNoteAndTagsToJsonAndReadsThemBack() {
        NoteHeader header = NoteExporter.exportNote(false, ctx, String.valueOf(noteId), false);
        String randomId = NoteRepository.getRandomIdById(String.valueOf(noteId));
        assertEquals(randomId, header.randomId);
        // The file is named after the note's random id, so every device writes the same name for
        // one note.
        assertEquals(randomId + ".json", header.fileName);
        assertEquals(String.valueOf(noteId), header.noteId);
        assertEquals(NoteRepository.getModifiedDate(String.valueOf(noteId)), header.modifiedDate);
        Map<String, Object> bundle = readNote(new File(AppUtils.getJsonDir(ctx), header.fileName));
        assertSameNote(bundle, randomId);
        // The header written into the file carries the same modified date that exportNote
        // returned.
        assertEquals(header.modifiedDate, ((NoteHeader) bundle.get("_array_info")).modifiedDate);

        File tags = NoteExporter.exportTags(ctx);
        // The tag file's name is AppUtils.tagFileSuffix itself.
        assertEquals(AppUtils.tagFileSuffix, tags.getName());
        TagItem tag = NoteExporter.parseTags(NoteExporter.readFileText(tags.getAbsolutePath())).get(0);
        assertEquals("work", tag.name);
        assertEquals(1234L, tag.date);
        assertEquals("tag-uuid", tag.randomId);
    }

    /** Export everything to the encrypted backup file, clear the data, unpack it again. */
    @Test
    public void backupFileSurvivesClearingTheData() throws Exception {
        String randomId = NoteRepository.getRandomIdById(String.valueOf(noteId));
        NoteExporter.exportNote(true, ctx, String.valueOf(noteId), false);
        NoteExporter.exportTags(ctx);
        File voiceDir = new File(AppUtils.getVoiceDir(ctx)), imageDir = new File(AppUtils.getImageDir(ctx)), jsonDir = new File(AppUtils.getJsonDir(ctx));
        File backup = new File(ctx.getCacheDir(), "backup");
        backup.mkdirs();
        File data = new File(backup, "data.dat");
        // The three app folders go into one archive, which is then encrypted with the password.
        ZipUtils.zip(Arrays.asList(voiceDir, imageDir, jsonDir), data);
        String zip = ZipUtils.compress(data.getAbsolutePath(), new File(backup, "backup_data.zip").getAbsolutePath(), false, "pass1234");
        // data.dat is removed so that only extraction can bring it back.
        assertTrue(data.delete());

        // A RestoreService preference, set so the test can see clearAllData wipe those preferences
        // too.
        RestoreService.putPrefLong(ctx, "x.json", 5L);
        DataCleaner.clearAllData(ctx);
        for (String table : new String[]{"Note", "Tag", "ToDo", "Image", "Voice"}) {
            assertEquals(0, count("select count(*) from " + table));
        }
        assertFalse(RestoreService.getPrefs(ctx).contains("x.json"));
        for (File dir : new File[]{voiceDir, imageDir, jsonDir}) {
            // Empties each folder; the p.jpg check shows the media is really gone before the
            // restore.
            AppUtils.deleteFiles(dir.getAbsolutePath(), true);
        }
        assertFalse(new File(imageDir, "p.jpg").exists());

        // Extraction recreates data.dat in the backup folder; the trailing separator marks that
        // folder as the target.
        ZipUtils.extractFiles(new File(zip), backup.getAbsolutePath() + File.separator, "pass1234");
        // Entries are named by folder, so unzipping into the folders' shared parent puts each file
        // back in place.
        ZipUtils.unzip(data, voiceDir.getParentFile().getAbsolutePath());
        assertTrue(new File(imageDir, "p.jpg").exists() && new File(voiceDir, "v.amr").exists());
        assertSameNote(readNote(new File(jsonDir, randomId + ".json")), randomId);
        List<TagItem> tags = NoteExporter.parseTags(NoteExporter.readFileText(new File(jsonDir, AppUtils.tagFileSuffix).getAbsolutePath()));
        assertEquals("work", tags.get(0).name);
    }
}
