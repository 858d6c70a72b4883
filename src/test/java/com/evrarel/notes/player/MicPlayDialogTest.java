/*
 * Checks that MicPlayDialog plays a memo and that its previous and next buttons step through a
 * list of three files. The listener in the test moves an index and loads the next path into the
 * same dialog. ShadowMediaPlayer reports each file as 61 seconds long, so the total-time label
 * must read "01:01". Each step is checked through the dialog's private source path, player and
 * layout, read by reflection.
 */
package com.evrarel.notes.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.evrarel.mixnote.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player dialog plays a memo, and its previous/next buttons step through the list. */
@RunWith(RobolectricTestRunner.class)
public class MicPlayDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> paths = new ArrayList<>();
    /**
     * The index starts in the middle of the three paths, so both directions can be stepped.
     */
    private int index = 1;

    /** Steps like the voice page does: 0 back, 1 forward, never past either end. */
    private final MicPlayDialog.PlaybackListener stepper = new MicPlayDialog.PlaybackListener() {
        @Override
        public boolean onDismissed(MicPlayDialog dialog) {
            return false;
        }

        @Override
        public boolean onPlayCompleted(MicPlayDialog dialog) {
            return false;
        }

        @Override
        public boolean onControlClick(MicPlayDialog dialog, int id) {
            // Control 0 steps back, 1 steps forward, and any other id leaves the index as it is.
            // For example, pressing back at index 0 gives -1, which is rejected.
            int next = id == 0 ? index - 1 : id == 1 ? index + 1 : index;
            if (next != index && next >= 0 && next < paths.size()) {
                index = next;
                // The dialog is reset before a new source is loaded into it.
                dialog.reset();
                dialog.loadSource(paths.get(index));
            }
            return false;
        }
    };

    /**
     * Reads a private field of the dialog by name, so the test can inspect its state without extra
     * accessors.
     */
    private static Object field(MicPlayDialog dialog, String name) throws Exception {
        Field f = MicPlayDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(dialog);
    }

    private void assertPlaying(MicPlayDialog dialog, int expected) throws Exception {
        // Queued player callbacks must run before the playing state and the labels are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paths.get(expected), field(dialog, "sourcePath"));
        assertTrue(((MediaPlayer) field(dialog, "mediaPlayer")).isPlaying());
        TextView total = (TextView) ((android.view.View) field(dialog, "layoutView")).findViewById(R.id.mic_play_time);
        // 61000 ms is 61 seconds, shown as one minute and one second.
        assertEquals("01:01", total.getText().toString());
    }

    @Test
    public void playsAMemoAndStepsToThePreviousAndNextOne() throws Exception {
        for (String name : new String[]{"a.amr", "b.amr", "c.amr"}) {
            File file = tmp.newFile(name);
            paths.add(file.getAbsolutePath());
        }
        // Every data source reports a duration of 61000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(61000, 0);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MicPlayDialog dialog = new MicPlayDialog(activity, stepper);

        dialog.open(paths.get(1));
        // Half a second of looper time lets the player prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPlaying(dialog, 1);

        dialog.getBeforeButton().performClick();
        assertPlaying(dialog, 0);
        // A second back press at the first memo is rejected by the listener, so playback stays on
        // memo 0.
        dialog.getBeforeButton().performClick();
        assertPlaying(dialog, 0);

        dialog.getAfterButton().performClick();
        // Two forward presses from 0 end on memo 2, the last one.
        dialog.getAfterButton().performClick();
        assertPlaying(dialog, 2);
    }
}
