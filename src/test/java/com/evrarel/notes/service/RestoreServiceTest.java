/*
 * Exercises RestoreService's sync against the Drive app folder, with the service and these helpers
 * reading and writing through one client. Each test prepares notes, tags or cloud files, then
 * starts the service with an intent whose "_tag" extra picks the job. It waits for the worker
 * thread that the start spawns, then reads the app folder back and checks the database rows. setUp
 * gives each test an empty database, sets "could_note_key" to true and takes the client from the
 * application. Upload checks run after two syncs; download, tag merge, deletion and conflict
 * checks run after one.
 */
package com.evrarel.notes.service;

import static com.evrarel.notes.data.DataTestSupport.count;
import static com.evrarel.notes.data.DataTestSupport.file;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.util.AppUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sync through the local Drive folder that stands in for the cloud. */
@RunWith(RobolectricTestRunner.class)
public class RestoreServiceTest {
    private MyApplication app;
    /**
     * The application's own client, so cloud() and the creates below see the same app folder that
     * the service's syncs write to.
     */
    private GoogleApiClient client;

    @Before
    public void setUp() {
        app = DataTestSupport.app();
        DataTestSupport.freshDatabase();
        // Every start below runs with this preference already true; it is set again before each
        // test because freshDatabase does not touch preferences.
        AppUtils.putPref(app, "could_note_key", true);
        client = app.getClient();
    }

    /** Runs the service with the intent and waits for its sync thread. */
    private void run(Intent intent) throws Exception {
        // Snapshot of the live threads, so that join can tell the threads this start creates from
        // those that already existed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Flags 0 and start id 1, as the framework would pass for a first start.
        Robolectric.buildService(RestoreService.class, intent).create().startCommand(0, 1);
        join(before);
    }

    private static void join(Set<Thread> before) throws Exception {
        // Runs the tasks posted to the main looper first, since the worker may only be started
        // from one of them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : new HashSet<>(Thread.getAllStackTraces().keySet())) {
            // Waits only for new threads with default "Thread-" names, at most 10 s each; a worker
            // still running after that is left, and the asserts that follow would see a partial
            // sync.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        }
    }

    private void sync() throws Exception {
        // "_tag" 1 is the plain sync start; the queued deletion start found in deleteForGood
        // carries 2.
        run(new Intent(app, RestoreService.class).putExtra("_tag", 1));
    }

    /** title -> metadata of the files in the cloud folder. */
    private Map<String, Metadata> cloud() {
        Map<String, Metadata> files = new HashMap<>();
        // An empty query lists every child of the app folder; files that share a title keep only
        // the last one met.
        for (Metadata m : Drive.DriveApi.getAppFolder(client).queryChildren(client, new Query.Builder().build()).await().getMetadataBuffer()) files.put(m.getTitle(), m);
        return files;
    }

    private static void write(DriveContents contents, String text) throws Exception {
        ParcelFileDescriptor pfd = contents.getParcelFileDescriptor();
        FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
        out.write(text.getBytes("UTF-8"));
        // Cuts off any longer content already in the file, as when an uploaded note is rewritten
        // in the conflict test.
        out.getChannel().truncate(text.length());
        out.close();
    }

    /** What another device uploads: a note file as NoteExporter writes it. */
    private static String noteJson(String randomId, long date, String text) {
        // The header fields and the two items (the given text, then a to-do "call Bob") go in
        // unescaped, so the text must not hold quotes or backslashes.
        return "{\"_array_info\":{\"_date\":" + date + ",\"_create_date\":" + date + ",\"_random_id\":\"" + randomId
                + "\",\"key_lock_notes\":0,\"_recover\":0,\"_upload_date\":0},\"Note\":[{\"_tag\":\"_content\",\"_content\":\""
                + text + "\",\"_array_index\":0},{\"_tag\":\"_todo\",\"_content\":\"call Bob\",\"_recover\":0,\"_todo_order\":5,\"_array_index\":1}],\"Tag\":[]}";
    }

    private static MetadataChangeSet changes(String title, String date) {
        // The description carries the note's modified date as text; the upload test compares it
        // with getModifiedDate.
        return new MetadataChangeSet.Builder().setTitle(title).setMimeType("application/json").setDescription(date).build();
    }

    private long uploadedNote() throws Exception {
        // A note titled "local" with a to-do "milk", one image and one voice file, each written to
        // the app's own folder.
        long id = saveNote("local", "milk", file(AppUtils.getImageDir(app), "p.jpg", "jpeg").getAbsolutePath(),
                file(AppUtils.getVoiceDir(app), "v.amr", "amr").getAbsolutePath());
        // Two passes; the Drive id, resource id and state checks in the callers hold after the
        // second.
        sync();
        sync();
        return id;
    }

    private static String text(long id) {
        String content = NoteRepository.getInstance().getContent(String.valueOf(id));
        // Returns the first parsed item's text, which for the notes built here is the content
        // item.
        List<NoteRow> items = NoteRepository.parseContent(0, String.valueOf(id), content, 720);
        return items.get(0).content;
    }

    @Test
    public void noteSavedHereIsUploadedAndCompletionEventsSetDriveIds() throws Exception {
        long id = uploadedNote();
        String noteId = String.valueOf(id), randomId = NoteRepository.getRandomIdById(noteId);
        Map<String, Metadata> cloud = cloud();
        // One upload puts three files in the folder: the image, the voice file and the note as
        // <random id>.json.
        assertTrue(cloud.keySet().containsAll(java.util.Arrays.asList("p.jpg", "v.amr", randomId + ".json")));
        Metadata json = cloud.get(randomId + ".json");
        // The cloud copy's description must equal the local modified date; later syncs compare
        // these to choose a direction.
        assertEquals(String.valueOf(NoteRepository.getModifiedDate(noteId)), json.getDescription());
        assertEquals(json.getDriveId().encodeToString(), NoteRepository.getDriveIdByRandomId(randomId));
        assertEquals(0, NoteRepository.getNoteState(noteId));
        // Each media row stores both the encoded Drive id and the resource id of its uploaded
        // file.
        assertEquals(1, count("select count(*) from Image where _drive_id=? and _resource_id=?", cloud.get("p.jpg").getDriveId().encodeToString(), cloud.get("p.jpg").getDriveId().getResourceId()));
        assertEquals(1, count("select count(*) from Voice where _drive_id=? and _resource_id=?", cloud.get("v.amr").getDriveId().encodeToString(), cloud.get("v.amr").getDriveId().getResourceId()));
        assertTrue(NoteRepository.isAllUploaded(null));
    }

    @Test
    public void localEditIsUploadedOverTheCloudCopy() throws Exception {
        long id = uploadedNote();
        String randomId = NoteRepository.getRandomIdById(String.valueOf(id));
        // Raising _date by 1 makes the local note newer than its upload, and the new content is
        // one content item only.
        DatabaseHelper.getDatabase().execSQL("update Note set _date=_date+1, _content='<_content,x>' where _id=" + id);
        sync();
        DriveContents contents = cloud().get(randomId + ".json").getDriveId().asDriveFile().open(client, DriveFile.MODE_READ_ONLY, null).await().getDriveContents();
        // The "\A" delimiter makes next() return the whole stream in one token.
        String json = new java.util.Scanner(contents.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Only one item remains, so the cloud file was replaced by the edited note rather than
        // left at its four uploaded items.
        assertEquals(1, ((List<?>) com.evrarel.notes.util.NoteExporter.parseNoteBundle(json).get("Note")).size());
    }

    @Test
    public void imageAddedAfterTheUploadIsUploadedToo() throws Exception {
        long id = uploadedNote();
        // The id of the already uploaded image row, kept so the note still lists it after
        // updateImages.
        android.database.Cursor old = DatabaseHelper.getDatabase().rawQuery("select _id from Image", null);
        old.moveToFirst();
        String first = old.getString(0);
        old.close();
        String path = file(AppUtils.getImageDir(app), "q.jpg", "jpeg").getAbsolutePath();
        // A second image row inserted directly, with no Drive id yet.
        long second = DatabaseHelper.getDatabase().insert("Image", null,
                NoteRepository.buildImageValuesWithData(new android.graphics.BitmapFactory.Options(), path, path, "", 0L));
        NoteRepository.updateImages(id, java.util.Arrays.asList(first, String.valueOf(second)), true);
        // Marks the note changed so the next sync takes it up again.
        DatabaseHelper.getDatabase().execSQL("update Note set _date=_date+1");
        // Only q.jpg lacks a Drive id at this point; p.jpg went up in uploadedNote.
        assertEquals(1, NoteRepository.getUnuploadedImages(String.valueOf(id)).size());
        sync();
        assertEquals(cloud().get("q.jpg").getDriveId().getResourceId(), NoteRepository.getImageResourceId(path));
    }

    @Test
    public void noteOnlyInTheCloudIsDownloaded() throws Exception {
        DriveContents contents = Drive.DriveApi.newDriveContents(client).await().getDriveContents();
        write(contents, noteJson("cloud-uuid", 1700000000L, "From the cloud"));
        // A note file created only in the cloud, with the same date in its header and in its
        // description.
        Drive.DriveApi.getAppFolder(client).createFile(client, changes("cloud-uuid.json", "1700000000"), contents, new ExecutionOptions.Builder().build()).await();
        sync();
        long id = NoteRepository.getIdByRandomId("cloud-uuid");
        assertTrue(id > 0);
        assertEquals("From the cloud", text(id));
        assertEquals(1, count("select count(*) from ToDo where _note_id=? and _todo_content='call Bob'", String.valueOf(id)));
        // The upload date is read from the cloud copy: 1700000000 from the description and the
        // header.
        assertEquals(1700000000L, NoteRepository.getUploadDate("cloud-uuid"));
        assertEquals(cloud().get("cloud-uuid.json").getDriveId().encodeToString(), NoteRepository.getDriveIdByRandomId("cloud-uuid"));
        // State 0 as after an upload, since the downloaded copy already matches the cloud.
        assertEquals(0, NoteRepository.getNoteState(String.valueOf(id)));
    }

    @Test
    public void cloudTagsMergeIntoTheLocalTags() throws Exception {
        android.content.ContentValues tag = new android.content.ContentValues();
        tag.put("_tag", "work");
        tag.put("_random_id", "local-work");
        // A local tag "work" whose random id differs from the cloud's.
        String work = String.valueOf(DatabaseHelper.getDatabase().insert("Tag", null, tag));
        saveNote("tagged", null, null, null, work);
        DriveContents contents = Drive.DriveApi.newDriveContents(client).await().getDriveContents();
        write(contents, "{\"_tag\":[{\"_tag\":\"work\",\"_date\":\"1\",\"_random_id\":\"cloud-work\"},{\"_tag\":\"home\",\"_date\":\"2\",\"_random_id\":\"cloud-home\"}]}");
        // The tag file is titled AppUtils.tagFileSuffix and has no description.
        Drive.DriveApi.getAppFolder(client).createFile(client, changes(AppUtils.tagFileSuffix, null), contents, new ExecutionOptions.Builder().build()).await();
        sync();
        // Cloud "work" maps onto the existing local row by name instead of adding a second "work";
        // "home" has no local match and is added.
        assertEquals(work, NoteRepository.getTagId("cloud-work"));
        assertEquals("home", NoteRepository.getTagName(NoteRepository.getTagId("cloud-home")));
        // The cloud file's modified time is kept so that the next sync can tell whether the tag
        // file changed.
        assertEquals(cloud().get(AppUtils.tagFileSuffix).getModifiedDate().getTime(), RestoreService.getPrefLong(app, "tags_cloud_version"));
    }

    @Test
    public void noteDeletedForGoodIsDeletedInTheCloud() throws Exception {
        long id = uploadedNote();
        // Image, voice and note JSON.
        assertEquals(3, cloud().size());
        run(deleteForGood(id));
        assertTrue(cloud().isEmpty());
    }

    /** As the trash does: queues the note's cloud files for deletion, deletes it, and returns the queued start. */
    private Intent deleteForGood(long id) {
        // Queues the cloud deletion before the recover state changes; updateRecoverState(1) is
        // what starts the service.
        NoteRepository.queueCloudDeletion(app, String.valueOf(id));
        NoteRepository.updateRecoverState(1, String.valueOf(id));
        Intent queued = shadowOf(app).getNextStartedService();
        while (queued.getIntExtra("_tag", 0) != 2) queued = shadowOf(app).getNextStartedService();
        return queued;
    }

    @Test
    public void secondDeletionArrivingWhileTheFirstWaitsDeletesBoth() throws Exception {
        long first = uploadedNote();
        long second = saveNote("second", null, null, null);
        sync();
        // Three files for the first note and one JSON for the second, which has no media.
        assertEquals(4, cloud().size());
        // One service instance takes both starts, as the framework would deliver them to a running
        // service.
        RestoreService service = Robolectric.buildService(RestoreService.class).create().get();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Both starts are delivered before the first worker can go on, so the second deletion is
        // queued while the first still waits.
        synchronized (service) { // the first deletion's worker waits for the lock
            service.onStartCommand(deleteForGood(first), 0, 1);
            service.onStartCommand(deleteForGood(second), 0, 2);
        }
        join(before);
        // Every file of both notes is gone, so the second queued deletion was not lost behind the
        // first.
        assertTrue(cloud().isEmpty());
    }

    @Test
    public void cloudChangeBesideLocalChangeBecomesConflictCopy() throws Exception {
        long id = uploadedNote();
        String noteId = String.valueOf(id), randomId = NoteRepository.getRandomIdById(noteId);
        long date = NoteRepository.getModifiedDate(noteId);
        DriveId cloudId = cloud().get(randomId + ".json").getDriveId();
        DriveContents contents = cloudId.asDriveFile().open(client, DriveFile.MODE_READ_WRITE, null).await().getDriveContents();
        // The cloud copy is rewritten with a date 10 past the upload and new text, and its
        // description is moved to match.
        write(contents, noteJson(randomId, date + 10, "cloud edit"));
        contents.commit(client, changes(null, String.valueOf(date + 10)), new ExecutionOptions.Builder().build()).await();
        // The local copy also changes, 5 past the upload, so both sides differ from the last
        // synced state.
        DatabaseHelper.getDatabase().execSQL("update Note set _date=_date+5, _content='<_content,local edit>' where _id=" + id);

        sync();
        // The cloud version becomes a separate local note, linked to the original's random id.
        String conflictId = NoteRepository.getConflictId(randomId);
        assertFalse(conflictId.isEmpty());
        assertEquals(1, NoteRepository.isConflict(conflictId));
        assertEquals("cloud edit", text(Long.parseLong(conflictId)));
        assertEquals("local edit", text(id));
        // The original keeps the local edit and moves to state 2.
        assertEquals(2, NoteRepository.getNoteState(noteId));
        // getNotes(0) lists one note although a conflict copy exists, while getNote still finds
        // that copy by id.
        assertEquals(1, NoteRepository.getInstance().getNotes(0).size());
        assertNotNull(NoteRepository.getNote(Long.parseLong(conflictId)));
    }
}
