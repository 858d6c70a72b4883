package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.evrarel.notes.data.DataTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** ShareActivity takes text and images other apps send and opens the editor with them; an open editor takes them too. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {
    /**
     * Permission required of any sender to the editor's share-text receiver.
     */
    static final String ACTION_PERMISSION = "com.evrarel.mixnote.permission.ACTION";

    /** Starts the share target as the system does for another app's send; returns the intent it starts. */
    private static Intent share(Intent send) {
        // setup() runs the activity through to resumed. The share target must have finished by
        // then, and the returned intent is null if it started nothing.
        ShareActivity target = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(target.isFinishing());
        return shadowOf(target).getNextStartedActivity();
    }

    @Test
    public void sharedTextAndImagesBecomeNotes() throws Exception {
        EditorSupport.freshStart();
        File dir = new File(DataTestSupport.app().getFilesDir(), "sent");
        String one = EditorSupport.picture(dir, "one.jpg", 40, 30);
        String two = EditorSupport.picture(dir, "two.jpg", 30, 40);
        // Registers two.jpg in the media store, so it is shared by content URI rather than by file
        // path.
        Uri twoInStore = EditorSupport.media(7, two, "b", "Sent", 1);

        // A text send without text opens nothing.
        assertNull(share(new Intent(Intent.ACTION_SEND).setType("text/plain")));

        Intent edit = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        EditActivity editor = EditorSupport.open(edit);
        // Only apps signed like this one may send to the open editor's receiver.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                DataTestSupport.app().getPackageManager().getPermissionInfo(ACTION_PERMISSION, 0).protectionLevel);
        // Exactly one registered receiver must pair the TAKE_SHARE_TEXT action with this
        // permission, which shows the open editor listens only for signed senders.
        assertEquals(1, shadowOf(DataTestSupport.app()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.evrarel.notes.widget.action.TAKE_SHARE_TEXT")
                        && ACTION_PERMISSION.equals(w.broadcastPermission)).count());
        // An open editor also takes what is shared next, at its end.
        Intent second = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "more words"));
        // The second share still starts EditActivity, but the already-open editor appends "more
        // words". After back, the single saved note holds both texts.
        EditorSupport.settle();
        assertEquals(EditActivity.class.getName(), second.getComponent().getClassName());
        EditorSupport.back(editor);
        String text = EditorSupport.column("select _content from Note").get(0);
        assertTrue(text, text.contains("shared words") && text.contains("more words"));

        // An image that is not there opens nothing.
        assertNull(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "gone.jpg")))));
        edit = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(one))));
        EditorSupport.back(EditorSupport.open(edit));
        assertEquals(Arrays.asList(one), EditorSupport.column("select _image from Image"));

        // Mixes a file URI, a media-store URI and a missing file. Only the two that resolve become
        // paths, and the store URI becomes two's file path.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(new File(one)), twoInStore, Uri.fromFile(new File(dir, "gone.jpg"))));
        edit = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(Arrays.asList(one, two), edit.getStringArrayListExtra("_images"));
        EditorSupport.back(EditorSupport.open(edit));
        // Three notes in total: the text note, the single-image note and this one. The image rows
        // are one, then one and two.
        assertEquals(3, DataTestSupport.count("select count(*) from Note"));
        assertEquals(Arrays.asList(one, one, two), EditorSupport.column("select _image from Image order by _id"));
    }

    /** Shared documents whose ids name no file the app can look up (a prefixed download id, a plain media document) open nothing. */
    @Test
    public void documentsWithoutALookupOpenNothing() {
        EditorSupport.freshStart();
        // Each pair gives a documents authority and an id: a download id with a prefix, and a bare
        // media id.
        String[][] documents = {{"com.android.providers.downloads.documents", "msf:12"}, {"com.android.providers.media.documents", "12"}};
        for (String[] document : documents) {
            ProviderInfo info = new ProviderInfo();
            info.packageName = DataTestSupport.app().getPackageName();
            info.name = document[0];
            info.authority = document[0];
            // The provider is registered with the documents interface filter so that the built URI
            // is treated as a document URI.
            shadowOf(DataTestSupport.app().getPackageManager()).addOrUpdateProvider(info);
            shadowOf(DataTestSupport.app().getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            Uri uri = DocumentsContract.buildDocumentUri(document[0], document[1]);
            assertNull(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)));
        }
    }
}
