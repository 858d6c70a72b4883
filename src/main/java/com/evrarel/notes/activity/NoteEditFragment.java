/*
 * Runs the note editor screen: it keeps a list of NoteRow items shown by a NoteEditAdapter, and
 * passes toolbar clicks, menu items, touches, pinches, broadcasts and permission results on to
 * that adapter. Slow work such as loading a note, storing tag states, reading a text file,
 * building image items and preparing shares runs on new threads as NoteTask jobs. Each job writes
 * fragment fields and then sends a message number to mHandler, and ui() switches on those same
 * numbers to update the views. editMode picks what the toolbar shows: -1 is normal editing, 1 the
 * photo viewer, 2 search and 3 selection. Flows that need storage or microphone access call a
 * check method that returns true after it has asked for permission, and onRequestPermissionsResult
 * picks the flow up again by request code.
 */
package com.evrarel.notes.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.lib_protect.FingerprintCallbacks;
import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.ImagePagerAdapter;
import com.evrarel.notes.adapter.NoteEditAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.dorecorder.RecorderService;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.paint.PaintMainActivity;
import com.evrarel.notes.player.MicPlayDialog;
import com.evrarel.notes.ui.DoMoViewPager;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.ui.PhotoPageTransformer;
import com.evrarel.notes.ui.PhotoPickerBuilder;
import com.evrarel.notes.ui.SelectionRecyclerView;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.LongScreenshot;
import com.evrarel.unlock.UnlockHelper;
import com.evrarel.widget.ConfirmDialog;
import com.evrarel.widget.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own listener for the pager, action mode, search text, touches, fingerprint,
 * adapter clicks, player controls, long screenshot and selection markers, so every callback reads
 * and writes the same fields directly instead of passing state around.
 */
public class NoteEditFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ActionMode.Callback, TextWatcher, View.OnTouchListener, FingerprintCallbacks.Listener, NoteEditAdapter.VoiceClickListener, NoteEditAdapter.ImageClickListener, ImagePagerAdapter.ResetListener, MicPlayDialog.PlaybackListener, LongScreenshot.CaptureCallback, SelectionRecyclerView.DownTouchListener, SelectionRecyclerView.SelectionMarkerListener {
    private EditActivity editActivity;
    private SelectionRecyclerView recyclerView = null;
    private ImagePagerAdapter photoAdapter;
    private EditText searchEditText;
    private ImageButton searchClearButton;

    private Dialog textSizeDialog;
    private Dialog shareDialog;
    private LinearLayout fragmentLayout = null;
    private LinearLayout toolLayout = null;
    private LinearLayout shareImageLayout;
    private LinearLayout shareTextLayout;
    private ImageButton paintButton;
    private ImageButton photoButton;
    private ImageButton todoButton;
    private RelativeLayout micLayout;
    private ImageView micIcon = null;
    private InputMethodManager inputMethodManager = null;
    private DoMoViewPager photoPager;
    private RelativeLayout photoLayout = null;
    private LongScreenshot longImageShare = null;
    private LoadingDialog loadingDialog = null;
    private LoadingDialog saveDialog = null;
    /**
     * Index of the photo first shown in the viewer; it stays -1 until openPhotoViewer runs.
     */
    private int photoPosition = -1;
    /**
     * Path of the photo now on screen in the viewer, and the file that the share action sends;
     * onPageSelected keeps it current as the user swipes.
     */
    private String currentPhotoPath;
    /**
     * Cleared at the start of onTouch and onClick, and returned as onTouch's result, so touches on
     * the list are left for the RecyclerView to handle.
     */
    private boolean touchConsumed = false;
    private String currentVoicePath;
    private MicPlayDialog voicePlayer;
    private ConfirmDialog unlockDialog;
    /**
     * Set when the recorder reports a failure, so that messages 6 and 22 skip inserting a voice
     * item; both handlers clear it again afterwards.
     */
    private boolean recordCancelled = false;
    /**
     * Path of the finished recording. It is cleared when a recording starts and set by
     * onRecordSaved or by task 22, before message 6 or 22 inserts it.
     */
    private String voicePath;
    /**
     * 0 while idle and 1 while a recording service is bound; toggleVoiceRecord switches it, and
     * onDestroy reads it to stop a recording still running.
     */
    private int recordState = 0;
    /**
     * Time of the last recording start or to-do toggle; both paths ignore a second tap within 1000
     * ms of it.
     */
    private long lastClickTime;
    /**
     * Elapsed recording time in milliseconds reported by the service, shown by message 5 in the
     * mic time label; it is set back to 0 when recording stops.
     */
    private long recordTime = 0L;
    /**
     * Guards the search menu branch so the search view is added to the toolbar only once per
     * search; exitSearch clears it.
     */
    private boolean searchViewAdded = false;
    private View searchToolbarView;
    private TextView micTimeText;
    private View timeToolbarView;
    private TextView dayText;
    private TextView yearText;
    private RecorderConnection recorderConnection;
    private RecorderService recorderService;
    private ActionReceiver actionReceiver;
    /**
     * Tags already attached to the loaded note, built by task 2 from the note's stored tag ids;
     * they are placed first in displayedTags.
     */
    private List<TagItem> tagList;
    /**
     * Tag list handed to EditActivity for the drawer; tasks 2, 3 and 9 replace the whole list
     * rather than editing it.
     */
    private List<TagItem> displayedTags;
    private List<TagItem> pendingTags;
    private List<NoteRow> noteItems;
    /**
     * Photo paths shown in the viewer pager; openPhotoViewer replaces the list with the one passed
     * by the adapter.
     */
    private List<String> photoPaths;
    /**
     * Paths the voice player can step through; voiceIndex points into this list and
     * updateVoiceNavigation keeps it in range.
     */
    private List<String> voicePaths;
    private int voiceIndex;
    private Resources resources;
    /**
     * Position of the last ACTION_DOWN on the list; onTouch compares the release against it and
     * touchSlop to tell a tap from a drag.
     */
    private Point lastTouchPoint = new Point();
    private long touchDownTime = 0L;
    /**
     * Largest finger movement in pixels that still counts as a tap, read from a dimension resource
     * in onCreate.
     */
    private int touchSlop = 0;
    /**
     * Scratch list that message 2 clears when a loaded note replaces the adapter.
     */
    private List<Object> tempItems;
    private LinearLayoutManager layoutManager;
    private View actionBarView = null;
    private ActionMode actionMode;
    private NoteEditAdapter noteAdapter = null;

    /**
     * Action bar height in pixels; the photo viewer slides its bar up by this amount to hide it.
     */
    private int toolbarHeight = 0;

    /**
     * True when the editor was opened from search, read from the "shearch" intent extra; deleting
     * the note then also sends a search refresh broadcast.
     */
    private boolean fromSearch = false;

    private ScaleGestureDetector scaleDetector;

    private String imagePath;
    private ArrayList<String> imagePathList;
    private String contentFilePath;
    private TextView textSizeText;
    /**
     * Text size step, always kept between 0 and 2 by changeTextSize and stored in the "text_size"
     * preference; updateTextSizeLabel maps 0, 1 and 2 to the min, mid and max labels.
     */
    int textSize = 1;

    /**
     * Plain text built by task 8 for sharing; message 8 sends it and then sets it back to null.
     */
    private String shareText = "";
    /**
     * Image path saved by shareImageFile so a storage grant under request code 7 can retry; task
     * 18 clears it after sharing.
     */
    private String pendingSharePath = "";
    /**
     * Item being shared as an image; task 17 fills its sharePath so the next handleShareItem call
     * can share the file.
     */
    private NoteRow shareItem;

    /**
     * Compact creation time string; messages 2 and 10 take its first four characters as the year
     * label.
     */
    private String dateText = "";
    /**
     * Note creation time in seconds; it is multiplied by 1000 to get the milliseconds that
     * DateUtils expects.
     */
    private long createTime = 0L;

    private boolean newNote = false;

    /**
     * 1 right after a pinch changes the text size, which blocks further steps; message 16 sets it
     * back to 0 500 ms after the label update.
     */
    private int scaleBusy = 0;
    /**
     * Last pinch threshold crossed in the current gesture (1.1, 2.0, 0.9 or 0.5), so each
     * threshold steps the size only once; onScaleEnd sets it back to 1.0.
     */
    private float scaleStep = 1.0F;
    /**
     * True while the adapter is selecting a range; the selection menu then disables copy, cut and
     * delete and shows their closed icons.
     */
    private boolean selecting = false;

    private ConfirmDialog longImageDialog;

    private ConfirmDialog undoDialog;
    /**
     * Image span that replaces the "UNDO_MARK" placeholder in the first-undo dialog message with
     * the toolbar icon.
     */
    private AppUtils.CenteredImageSpan undoSpan;

    /**
     * Says which pending import the storage permission result should resume: 1 for the single
     * imagePath, 2 for imagePathList.
     */
    private int pendingSource = 0;

    /**
     * Numeric constants that are compared with request codes, message numbers, pendingAction and
     * pendingSource; each one equals the number in its name, so codeThree is 3 and codeNegOne is
     * -1.
     */
    private final int codeNegOne = -1;
    private final int codeNegTwo = -2;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final int codeSix = 6;
    private final int codeSeven = 7;
    private final int codeEight = 8;
    private final int codeNine = 9;
    private final int codeTen = 10;
    private final int codeEleven = 11;
    private final int codeTwelve = 12;
    private final int codeThirteen = 13;
    private final int codeFourteen = 14;
    private final int codeFifteen = 15;
    private final int codeSixteen = 16;
    private final int codeSeventeen = 17;
    private final int codeEighteen = 18;
    private final int codeNineteen = 19;
    private final int codeTwenty = 20;
    private final int codeTwentyOne = 21;
    private final int codeTwentyTwo = 22;
    private final int codeTwentyThree = 23;

    /**
     * Second set of constants with the same values 1 to 3; onRequestPermissionsResult compares
     * codeAltTwo with pendingAction.
     */
    private final int codeAltOne = 1;
    private final int codeAltTwo = 2;
    private final int codeAltThree = 3;

    /**
     * -1 marks a new unsaved note, -2 a note built from a text file path in the "_content" extra,
     * and any other value a database row id loaded by task 2.
     */
    private int noteId = -1;
    /**
     * Current lock state shown by the lock menu icon and saved with the note. Locking and
     * unlocking both set saveRequired so the change gets stored.
     */
    private boolean noteLocked = false;
    /**
     * Lock state as read from the database, kept unchanged by later lock toggles so callers can
     * compare it with noteLocked.
     */
    private boolean lockedOnLoad = false;
    /**
     * Passed as the first argument to every saveNote call; it is set to 1 whenever content, tags
     * or the lock state change.
     */
    private int saveRequired = 0;
    /**
     * Selects the toolbar layout built in onCreateCustomOptionsMenus and gates the photo action
     * mode and search text handling: -1 normal, 1 photo viewer, 2 search, 3 selection.
     */
    private int editMode = -1;
    /**
     * Long screenshot progress in percent, shown in the loading dialog; resetScreenshot sets it
     * back to -1.
     */
    private int loadProgress = -1;
    /**
     * 1 while the photo viewer is open; it stops a second openPhotoViewer call and is cleared in
     * onDestroyActionMode.
     */
    private int photoShowing = 0;
    /**
     * Set to 1 by back handling and by delete, so that onPause does not save the note again while
     * the activity is finishing.
     */
    private int finishing = 0;
    private int finishFlag = 0;
    private int searchMode = 0;

    private long tagId;

    /**
     * Action that a storage permission grant should resume: 1 reopens the photo picker, 2 imports
     * shared images, and -1 means nothing is pending.
     */
    private int pendingAction = -1;

    /**
     * Screen width in pixels, used as the target width for thumbnails and image items.
     */
    private int screenWidth;

    /**
     * Called by the image pager adapter; it shows or hides the viewer's action bar.
     */
    @Override
    public void reset() {
        this.toggleActionBar();
    }

    /**
     * Fingerprint error: closes the unlock dialog and shows the system's error text. The note
     * stays locked.
     */
    @Override
    public void onError(int errCode, CharSequence errString) {
        if (unlockDialog != null) {
            unlockDialog.dismiss();
        }

        AppUtils.showMessage(mDoMoActivity, errString.toString());
    }

    /**
     * Fingerprint match: the dialog closes after one second so the success can be seen, and the
     * note is unlocked at once.
     */
    @Override
    public void onSuccess() {
        if (unlockDialog != null) {
            unlockDialog.dismissDelayed(1000L);
        }

        unlockNote();
    }

    /**
     * A fingerprint that does not match does nothing here, so the dialog stays open for another
     * try.
     */
    @Override
    public void onFailed() {
    }

    public void setNoteId(int id) {
        noteId = id;
    }

    /**
     * A note opened from a text file (id -2) becomes a new note (-1) before saving, so the result
     * intent carries -1. finishing is set first so that the onPause that follows finish does not
     * save a second time.
     */
    public void handleBack() {
        if (noteId == -2) {
            noteId = -1;
            noteAdapter.setNoteId((long) noteId);
        }

        this.finishing = 1;
        this.finishFlag = 1;
        if (noteAdapter != null) {
            // While a recording is running it is stopped instead, and saveNote is not called here.
            if (!stopVoiceRecordIfActive()) {
                noteAdapter.saveNote(this.saveRequired, 0, this.editActivity.getSelectedTags(), true);
            }

            (new Thread(new NoteTask(3))).start();
            // Task 3 has just been started to store tag states; the caller gets the note id and
            // the lock flag through the activity result.
            Intent intent = new Intent();
            intent.putExtra("_note_id", this.noteId);
            intent.putExtra("<LOCK_MARK", this.noteLocked);
            this.mActivity.setResult(Activity.RESULT_OK, intent);
            this.mActivity.finish();
        }
    }

    /**
     * Ignored during search (editMode 2) or while a photo is already shown. editMode must be 1
     * before startSupportActionMode, because onCreateActionMode only inflates the photo menu and
     * finds actionBarView when that is true.
     */
    public void openPhotoViewer(View view, int position, List<String> list) {
        if (this.editMode != 2 && this.photoShowing == 0) {
            this.editMode = 1;
            this.photoShowing = 1;
            hideSoftInput();
            this.photoPaths = list;
            this.photoLayout.setVisibility(View.VISIBLE);

            // The layout is made visible at alpha 0 and then faded to full opacity over 200 ms.
            ViewCompat.setAlpha(photoLayout, 0.0F);
            ViewCompat.animate(photoLayout).alpha(1.0F).setDuration(200L).start();

            this.photoPosition = position;
            this.currentPhotoPath = this.photoPaths.get(position);
            this.refreshPhotoAdapter();
            this.photoPager.setAdapter(this.photoAdapter);
            this.photoPager.setCurrentItem(this.photoPosition);
            // Page changes update currentPhotoPath through onPageSelected, so sharing always sends
            // the page on screen.
            this.photoPager.addOnPageChangeListener(this);
            this.mDoMoActivity.toolbar.setVisibility(View.GONE);
            // startSupportActionMode calls onCreateActionMode at once, which assigns actionBarView
            // before the next line colours it.
            this.actionMode = mDoMoActivity.startSupportActionMode(this);
            this.actionBarView.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.watch_photo_title_bg, null));
            mDoMoActivity.invalidateOptionsMenu();
            this.editActivity.setDrawerLocked(true);
        }

    }

    /**
     * Adds op and clamps the result to 0..2, then stores it; for example size 2 with op +1 becomes
     * 3 and is clamped to 2. The adapter only receives the new size when message 15 calls
     * applyTextSize.
     */
    public void changeTextSize(int op) {
        this.textSize += op;
        if (this.textSize < 0) {
            this.textSize = 0;
        }

        if (this.textSize > 2) {
            this.textSize = 2;
        }

        AppUtils.putPref(this.mDoMoActivity, "text_size", Integer.valueOf(this.textSize));
    }

    /**
     * Redrawing the menu makes the selection toolbar show copy, cut and delete as disabled while
     * selecting.
     */
    public void beginSelection() {
        this.selecting = true;
        this.mDoMoActivity.invalidateOptionsMenu();
    }

    public boolean isNoteLocked() {
        return this.noteLocked;
    }

    public boolean isLockedOnLoad() {
        return this.lockedOnLoad;
    }

    public boolean isSearchMode() {
        return this.fromSearch;
    }

    /**
     * Starts a recording when idle and stops one when recording. A stop is only accepted more than
     * 1000 ms after the start tap, so a quick double tap does not end a recording at once.
     */
    public void toggleVoiceRecord() {
        if (this.recordState == 0) {
            this.lastClickTime = System.currentTimeMillis();
            // Runtime permissions only exist above API 22; without microphone or storage read
            // access all three permissions are requested under code 5, and the result handler
            // calls this method again.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                    return;
                }

                checkRecordPermission(2);
                if (checkStoragePermission(2)) return;
            }

            this.voicePath = null;
            // The file name is "MyAudio", then a timestamp, then two random letters; the service
            // receives it in the "_voicePath" extra.
            String voiceName = AppUtils.concat("MyAudio", AppUtils.formatFileTimestamp(AppUtils.currentTimeSeconds()), AppUtils.randomLetters(2));
            Intent service = new Intent();
            service.setClass(this.mDoMoActivity, RecorderService.class);
            service.setAction("com.evrarel.notes.recorder.start");
            service.putExtra("_voicePath", voiceName);
            // bindService with BIND_AUTO_CREATE creates the service; onServiceConnected then
            // starts recording. The timer is only shown and recordState set when the bind call
            // succeeds.
            if (this.mDoMoActivity.bindService(service, this.recorderConnection, Context.BIND_AUTO_CREATE)) {
                this.mHandler.sendEmptyMessage(5);
                this.recordState = 1;
            }
        } else if (System.currentTimeMillis() - this.lastClickTime > 1000L) {
            // Unbinding ends the recording session; the saved path comes back through
            // onRecordSaved, and message 6 then inserts the item.
            this.recordTime = 0L;
            this.recordState = 0;
            this.mDoMoActivity.unbindService(this.recorderConnection);
            this.noteAdapter.resetSaving();
        }
    }

    /**
     * editMode 3 makes the next menu build show the copy, cut, paste and delete toolbar.
     */
    public void enterSelectMode() {
        this.editMode = 3;
        this.mDoMoActivity.invalidateOptionsMenu();
    }

    /**
     * Returns the adapter's mode, or 0 before an adapter exists.
     */
    public int getPanelState() {
        return this.noteAdapter != null ? this.noteAdapter.getMode() : 0;
    }

    public void endSelection() {
        this.selecting = false;
        this.noteAdapter.clearSelection();
    }

    public int getSearchMode() {
        return this.searchMode;
    }

    /**
     * editMode is set back to -1 before the text is cleared, so the afterTextChanged call caused
     * by setText("") is ignored. includeAllNotes is passed on to the adapter's clearSearch.
     */
    public void exitSearch(boolean includeAllNotes) {
        this.searchMode = 0;
        this.searchViewAdded = false;
        this.editMode = -1;
        AppUtils.hideKeyboard(this.searchEditText, this.mDoMoActivity);
        this.noteAdapter.clearSearch(includeAllNotes);
        this.searchEditText.setText("");
        // The search view comes off the toolbar, and the menu rebuild for editMode -1 adds the
        // time view back.
        this.mDoMoActivity.toolbar.removeView(this.searchToolbarView);
        this.mDoMoActivity.invalidateOptionsMenu();
    }

    /**
     * editMode 2 makes the next menu build swap the time view for the search view. The drawer is
     * locked while searching, and exitSearch does not unlock it.
     */
    public void startSearch() {
        this.searchMode = 1;
        this.editMode = 2;
        this.mDoMoActivity.toolbar.setNavigationIcon(R.drawable.edit_toolbar_back_style);
        this.mDoMoActivity.hideTitle();
        this.mDoMoActivity.invalidateOptionsMenu();
        this.editActivity.setDrawerLocked(true);
    }

    /**
     * Screens narrower than 720 pixels get no left or right padding on the mic layout. Every tool
     * button, and the recording time label, sends its clicks to onClick.
     */
    public void initToolbar() {
        this.toolLayout = (LinearLayout) this.findViewById(R.id.edit_tool_layout);
        this.paintButton = (ImageButton) this.findViewById(R.id.tool_menu_paint);
        this.photoButton = (ImageButton) this.findViewById(R.id.tool_menu_photo);
        this.todoButton = (ImageButton) this.findViewById(R.id.tool_menu_todo);
        this.micLayout = (RelativeLayout) this.findViewById(R.id.tool_menu_mic_Layout);
        this.micIcon = (ImageView) this.findViewById(R.id.tool_menu_mic);
        this.micTimeText = (TextView) this.findViewById(R.id.tool_menu_mic_time);
        if (AppUtils.getScreenWidth(mDoMoActivity) < 720) {
            this.micLayout.setPadding(0, this.micLayout.getTop(), 0, this.micLayout.getBottom());
        }

        this.paintButton.setOnClickListener(this);
        this.photoButton.setOnClickListener(this);
        this.todoButton.setOnClickListener(this);
        this.micIcon.setOnClickListener(this);
        this.micTimeText.setOnClickListener(this);
    }

    public void initTimeViews() {
        this.timeToolbarView = this.getLayoutInflater().inflate(R.layout.edit_time_layout, null);
        this.dayText = (TextView) this.timeToolbarView.findViewById(R.id.edit_time_day);
        this.yearText = (TextView) this.timeToolbarView.findViewById(R.id.edit_time_year);
        // A new note (id below 0) shows today's date; for an existing note the date is filled in
        // by message 2 once it has loaded.
        if (this.noteId < 0) {
            this.dayText.setText(DateUtils.formatDateTime(this.mDoMoActivity, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH));
            this.yearText.setText((new SimpleDateFormat("yyyy").format(System.currentTimeMillis())));
        }

    }

    /**
     * Creates empty lists so that adapters and tasks never see null before a note has loaded.
     */
    public void initLists() {
        this.noteItems = new ArrayList<>();
        this.tagList = new ArrayList<>();
        this.displayedTags = new ArrayList<>();
        this.pendingTags = new ArrayList<>();
        this.tempItems = new ArrayList<>();
        this.photoPaths = new ArrayList<>();
        this.voicePaths = new ArrayList<>();
    }

    public void initSearchToolbar() {
        this.searchToolbarView = this.getLayoutInflater().inflate(R.layout.search_toolbar_child, null);
        this.searchEditText = (EditText) this.searchToolbarView.findViewById(R.id.search_Edit);
        this.searchClearButton = (ImageButton) this.searchToolbarView.findViewById(R.id
                .search_Clear);
        // This fragment watches the search text, and afterTextChanged turns every edit into an
        // adapter search.
        this.searchEditText.addTextChangedListener(this);
        this.searchClearButton.setOnClickListener(this);
    }

    public void initRecyclerView() {
        this.recyclerView = (SelectionRecyclerView) this.findViewById(R.id.editRecyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this.mDoMoActivity);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Touches go to onTouch for pinch zoom and taps below the last item. The down-touch and
        // marker listeners forward selection handle moves to the adapter.
        this.recyclerView.setOnTouchListener(this);
        this.recyclerView.setOnDownTouch(this);
        this.recyclerView.setOnSelectionMarker(this);
    }

    /**
     * The dialog is built once and reused. The "UNDO_MARK" placeholder, padded with spaces, goes
     * into the message string, and each match is covered by an image span of the toolbar icon. The
     * icon's bounds are set first because an image span draws at the drawable's bounds.
     */
    public void showUndoDialog() {
        if (this.undoDialog != null) {
            this.undoDialog.show();
        } else {
            Drawable icon = ContextCompat.getDrawable(mDoMoActivity, R.drawable.ic_toolbar_more_false);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            this.undoSpan = new AppUtils.CenteredImageSpan(icon);
            String message = mDoMoActivity.getString(R.string.first_dialog_undo, AppUtils.concat("   ", "UNDO_MARK", "  "));
            Pattern pattern = Pattern.compile("UNDO_MARK");
            final Matcher matcher = pattern.matcher(message);
            final SpannableStringBuilder ssb = new SpannableStringBuilder(message);

            while (matcher.find()) {
                ssb.setSpan(undoSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            this.undoDialog = new ConfirmDialog(mDoMoActivity);
            this.undoDialog.setTitle(R.string.first_dialog_title);
            this.undoDialog.setMessage(ssb);
            this.undoDialog.setPositiveButton(mDoMoActivity.getString(R.string.first_dialog_btn), null);
            this.undoDialog.show();
        }
    }

    /**
     * A single loading dialog is reused for image imports; it is shown by message 20 and dismissed
     * by messages 12 and 21.
     */
    public void showSaveDialog() {
        if (this.saveDialog != null) {
            this.saveDialog.show();
        } else {
            this.saveDialog = new LoadingDialog(mDoMoActivity);
            this.saveDialog.setMessage(mDoMoActivity.getString(R.string.loading));
            this.saveDialog.show();
        }

    }

    /**
     * If storage access has to be requested (code 8), the share dialog closes and the grant calls
     * this method again. A file already present at sharePath is shared directly. Otherwise task 17
     * copies or exports the image, fills sharePath and calls back here, and that second pass finds
     * the file.
     */
    public void handleShareItem(NoteRow item) {
        if (item != null) {
            this.shareItem = item;
            if (this.checkStoragePermission(8)) {
                if (this.shareDialog != null && this.shareDialog.isShowing()) {
                    this.shareDialog.dismiss();
                }
            } else if (AppUtils.fileExists(item.sharePath)) {
                AppUtils.shareImage(mActivity, mDoMoActivity.getString(R.string.share), mDoMoActivity.getString(R.string.app_name), item.sharePath);
            } else {
                (new Thread(new NoteTask(17, item.content))).start();
            }
        }

    }

    /**
     * The first eleven characters of drawableName are dropped, and the rest is looked up as a
     * drawable resource name in this package. The bitmap is written as PNG to a temp file named
     * with the current seconds and two random letters.
     */
    public void exportDrawableToFile(int shareType, String drawableName) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.mDoMoActivity.getResources(), this.mDoMoActivity.getResources().getIdentifier(drawableName.substring(11, drawableName.length()), "drawable", this.mDoMoActivity.getPackageName()));
        String path = AppUtils.getTempFilePath(AppUtils.concat(AppUtils.currentTimeSeconds(), AppUtils.randomLetters(2), ".png"));
        File file = new File(path);

        try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();
            // With shareType 1 the path is stored on shareItem and handleShareItem runs again so
            // it finds the file; any other type shares the file directly.
            if (shareType == 1) {
                if (this.shareItem != null) {
                    this.shareItem.sharePath = path;
                    this.handleShareItem(this.shareItem);
                }
            } else {
                AppUtils.shareImage(this.mActivity, this.mDoMoActivity.getString(R.string.share), this.mDoMoActivity.getString(R.string.app_name), path);
            }

            // I/O exceptions are caught without a message, so the user gets no share when the file
            // cannot be written.
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

    }

    /**
     * The photo viewer's share path; when a storage request is made (code 9), the grant handler
     * calls this again with currentPhotoPath.
     */
    public void shareAttachedFile(String imageFilePath) {
        if (!this.checkStoragePermission(9)) {
            new Thread(new NoteTask(19, imageFilePath)).start();
        }

    }

    /**
     * A single pager adapter is created, with this fragment as its reset listener, and later calls
     * only swap its item list.
     */
    public void refreshPhotoAdapter() {
        if (this.photoAdapter != null) {
            this.photoAdapter.setItems(this.photoPaths);
        } else {
            this.photoAdapter = new ImagePagerAdapter(this.mDoMoActivity, this.photoPaths);
            this.photoAdapter.setListener(this);
        }

    }

    /**
     * The player dialog is created on first use. Navigation arrows are set before opening, and
     * updateVoiceNavigation may clamp voiceIndex to the list bounds.
     */
    public void playVoice(List<String> paths, int position) {
        if (this.voicePlayer == null) {
            this.voicePlayer = new MicPlayDialog(this.mActivity, this);
        }

        this.voicePaths = paths;
        this.voiceIndex = position;
        this.updateVoiceNavigation(position);
        this.hideSoftInput();
        this.currentVoicePath = this.voicePaths.get(position);
        this.voicePlayer.open(this.currentVoicePath);
    }

    public void refreshOptionsMenu() {
        mDoMoActivity.invalidateOptionsMenu();
    }

    /**
     * Returns true when a recording was running. The stop goes through toggleVoiceRecord, so its
     * 1000 ms guard applies.
     */
    public boolean stopVoiceRecordIfActive() {
        boolean isActive = true;
        if (this.recordState == 1) {
            this.toggleVoiceRecord();
        } else {
            isActive = false;
        }

        return isActive;
    }

    /**
     * Starts the dialog at 0 percent; onProgress later rewrites the same message with the loading
     * string followed by the percentage.
     */
    public void showLoadProgress() {
        this.loadProgress = 0;
        this.loadingDialog.setMessage(AppUtils.concat(this.mDoMoActivity.getString(R.string.loading), String.valueOf(this.loadProgress), "%"));
        this.loadingDialog.show();
    }

    private void applyTextSize(int size) {
        noteAdapter.setTextSize(size);
    }

    /**
     * Handles recorder and widget broadcasts while the editor is open. It is registered in init
     * with priority 1000, and the share and text cases call abortBroadcast, which stops an ordered
     * broadcast from reaching lower-priority receivers.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop action toggles the recorder, then brings AgentActivity forward with
            // FLAG_ACTIVITY_SINGLE_TOP so an existing top instance is reused.
            if (intent.getAction().equals("com.evrarel.notes.recorder.stop")) {
                NoteEditFragment.this.toggleVoiceRecord();
                Intent agentIntent = new Intent(NoteEditFragment.this.mDoMoActivity, AgentActivity.class);
                agentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NoteEditFragment.this.startActivity(agentIntent);
            } else if (intent.getAction().equals("com.evrarel.notes.widget.action.TAKE_SHARE_IMAGE")) {
                NoteEditFragment.this.noteAdapter.resetSaving();
                String share = intent.getStringExtra("_image");
                ArrayList<String> shareList = intent.getStringArrayListExtra("_images");
                NoteEditFragment.this.saveRequired = 1;
                if (!TextUtils.isEmpty(share)) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }

                    NoteEditFragment.this.pendingSource = 1;
                    NoteEditFragment.this.pendingAction = 2;
                    NoteEditFragment.this.imagePath = share;
                    if (NoteEditFragment.this.checkStoragePermission(3)) {
                        return;
                    }
                    new Thread(new NoteTask(1, share)).start();
                } else if (shareList != null) {
                    NoteEditFragment.this.pendingSource = 2;
                    NoteEditFragment.this.pendingAction = 2;
                    NoteEditFragment.this.imagePathList = shareList;
                    if (NoteEditFragment.this.checkStoragePermission(3)) {
                        return;
                    }
                    new Thread(new NoteTask(12, NoteEditFragment.this.imagePathList)).start();
                }
                abortBroadcast();
            } else if (intent.getAction().equals("com.evrarel.notes.widget.action.TAKE_SHARE_TEXT")) {
                NoteEditFragment.this.noteAdapter.resetSaving();
                NoteEditFragment.this.saveRequired = 1;
                if (actionMode != null) {
                    actionMode.finish();
                }

                String content = intent.getStringExtra("_content");
                NoteEditFragment.this.noteAdapter.appendTextItem(content);
                abortBroadcast();
            } else if (intent.getAction().equals("com.evrarel.notes.widget.action.PICK_PHOTO")) {
                NoteEditFragment.this.saveRequired = 1;
                NoteEditFragment.this.noteAdapter.resetSaving();
                ArrayList<String> list = intent.getStringArrayListExtra("pick_photo");
                new Thread(new NoteTask(21, list)).start();
            } else if (intent.getAction().equals("com.evrarel.notes.widget.action.PAINT_IMG")) {
                NoteEditFragment.this.saveRequired = 1;
                NoteEditFragment.this.noteAdapter.resetSaving();
                String paintPath = intent.getStringExtra("_images");
                new Thread(new NoteTask(1, paintPath)).start();
            }

        }
    }

    /**
     * Inflates the layout, sets up dialogs, the receiver, lists and toolbars, then branches on the
     * "_id" extra to load or create the note. The views must be found before the branches run,
     * because the adapters and tasks use recyclerView and the time labels.
     */
    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.edit_fragment, null);
        this.editActivity = (EditActivity) this.mDoMoActivity;
        // Keeps the screen on while the editor window is showing.
        this.mDoMoActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.fragmentLayout = (LinearLayout) this.findViewById(R.id.edit_fragment_layout);
        this.photoPager = (DoMoViewPager) this.findViewById(R.id.editViewPager);
        this.mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(this.mDoMoActivity.getResources(), R.color.white, null));
        this.photoLayout = (RelativeLayout) this.findViewById(R.id.edit_photo_layout);
        this.loadingDialog = new LoadingDialog(this.mDoMoActivity);
        this.loadingDialog.setCancelable(true);
        this.actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evrarel.notes.recorder.stop");
        intentFilter.addAction("com.evrarel.notes.widget.action.TAKE_SHARE_IMAGE");
        intentFilter.addAction("com.evrarel.notes.widget.action.TAKE_SHARE_TEXT");
        intentFilter.addAction("com.evrarel.notes.widget.action.PICK_PHOTO");
        intentFilter.addAction("com.evrarel.notes.widget.action.PAINT_IMG");
        intentFilter.setPriority(1000);
        // Only senders that hold the given permission can reach this receiver; onDestroy
        // unregisters it.
        this.mDoMoActivity.registerReceiver(this.actionReceiver, intentFilter, "com.evrarel.mixnote.permission.ACTION", null);
        this.recorderConnection = new RecorderConnection();
        this.inputMethodManager = (InputMethodManager) this.mDoMoActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.screenWidth = AppUtils.getScreenWidth(mDoMoActivity);
        this.resources = this.mDoMoActivity.getResources();
        this.toolbarHeight = AppUtils.getActionBarHeight(mDoMoActivity);
        this.initRecyclerView();
        this.initLists();
        this.initToolbar();
        this.initTimeViews();
        this.initSearchToolbar();
        // The stored text size is read back, with 1 (mid) as the default.
        this.textSize = AppUtils.getPrefInt(this.mDoMoActivity, "text_size", 1);
        Intent intent = this.mActivity.getIntent();
        this.noteId = intent.getIntExtra("_id", -1);
        this.tagId = intent.getLongExtra("addTag", -1L);
        this.fromSearch = intent.getBooleanExtra("shearch", false);

        // A note built from a text file: task 11 reads the file into 100-line text items, and task
        // 9 with an empty tag id builds the tag list without a preset tag.
        if (this.noteId == -2) {
            this.contentFilePath = intent.getStringExtra("_content");
            this.noteAdapter = new NoteEditAdapter(this.mDoMoActivity, this.noteItems, this.recyclerView, this, this.noteId, 0);
            this.recyclerView.setAdapter(this.noteAdapter);
            this.noteAdapter.setVoiceClickListener(this);
            this.noteAdapter.setImageClickListener(this);
            new Thread(new NoteTask(11, contentFilePath)).start();
            new Thread(new NoteTask(9, "")).start();
        } else if (this.noteId == -1) {
            this.newNote = true;
            this.noteAdapter = new NoteEditAdapter(this.mDoMoActivity, this.noteItems, this.recyclerView, this, this.noteId, 0);
            this.recyclerView.setAdapter(this.noteAdapter);
            this.noteAdapter.setVoiceClickListener(this);
            this.noteAdapter.setImageClickListener(this);
            String path = intent.getStringExtra("_image");
            String textExtra = intent.getStringExtra("_content");
            String voiceExtra = intent.getStringExtra("_voicePath");
            ArrayList<String> imagesExtra = intent.getStringArrayListExtra("_images");
            this.saveRequired = 1;
            if (!TextUtils.isEmpty(path)) {
                this.pendingSource = 1;
                this.pendingAction = 2;
                this.imagePath = path;
                if (this.checkStoragePermission(3)) {
                    return;
                }

                new Thread(new NoteTask(1, path)).start();
            } else if (!TextUtils.isEmpty(textExtra)) {
                this.noteAdapter.appendTextItem(textExtra);
            } else if (imagesExtra != null) {
                this.pendingSource = 2;
                this.pendingAction = 2;
                this.imagePathList = imagesExtra;
                if (this.checkStoragePermission(3)) {
                    return;
                }

                new Thread(new NoteTask(12, this.imagePathList)).start();
            } else if (!TextUtils.isEmpty(voiceExtra)) {
                this.noteAdapter.insertVoiceItem(voiceExtra);
            } else {
                this.noteAdapter.addEmptyItem();
            }

            String tagIdText;
            // -1 means no "addTag" extra; otherwise the tag id is shown first in the drawer list
            // by task 9.
            if (this.tagId != -1L) {
                tagIdText = String.valueOf(this.tagId);
            } else {
                tagIdText = "";
            }

            new Thread(new NoteTask(9, tagIdText)).start();
        } else {
            this.noteLocked = intent.getIntExtra("key_lock_notes", 0) != 0;
            new Thread(new NoteTask(2, this.noteId)).start();
        }

        this.photoPager.setPageTransformer(true, new PhotoPageTransformer());
        // Pinch zoom changes the text size in steps. Growing past 1.1 adds one step, then past 2.0
        // another. Shrinking below 0.9 removes one, then below 0.5 another. scaleStep stops the
        // same threshold from firing twice in one gesture. For example, at size 1 a factor of 1.3
        // makes the size 2 and shows the max label.
        this.scaleDetector = new ScaleGestureDetector(this.mActivity, new ScaleGestureDetector
                .SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                NoteEditFragment.this.createTextSizeDialog();
                if (detector.getScaleFactor() > 1.1 && NoteEditFragment.this.scaleStep != 1.1F && detector.getScaleFactor() < 2.0) {
                    // scaleBusy is 1 for 500 ms after each step, so rapid scale events cannot step
                    // several sizes at once.
                    if (NoteEditFragment.this.scaleBusy == 0) {
                        NoteEditFragment.this.scaleStep = 1.1F;
                        NoteEditFragment.this.changeTextSize(1);
                        NoteEditFragment.this.toggleTextSizeDialog();
                    }
                } else if (detector.getScaleFactor() > 2.0 && NoteEditFragment.this.scaleStep == 1.1F) {
                    if (NoteEditFragment.this.scaleBusy == 0) {
                        NoteEditFragment.this.changeTextSize(1);
                        NoteEditFragment.this.scaleStep = 2.0F;
                        NoteEditFragment.this.toggleTextSizeDialog();
                    }
                } else if (detector.getScaleFactor() < 0.9 && NoteEditFragment.this.scaleStep != 0.9F && detector.getScaleFactor() > 0.5) {
                    if (NoteEditFragment.this.scaleBusy == 0) {
                        NoteEditFragment.this.changeTextSize(-1);
                        NoteEditFragment.this.scaleStep = 0.9F;
                        NoteEditFragment.this.toggleTextSizeDialog();
                    }
                } else if (detector.getScaleFactor() < 0.5 && NoteEditFragment.this.scaleStep == 0.9F && NoteEditFragment.this.scaleBusy == 0) {
                    NoteEditFragment.this.changeTextSize(-1);
                    NoteEditFragment.this.scaleStep = 0.5F;
                    NoteEditFragment.this.toggleTextSizeDialog();
                }

                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                if (NoteEditFragment.this.textSizeDialog != null && NoteEditFragment.this.textSizeDialog.isShowing()) {
                    NoteEditFragment.this.scaleStep = 1.0F;
                    NoteEditFragment.this.mHandler.sendEmptyMessageDelayed(NoteEditFragment.this.codeFifteen, 300L);
                }

            }
        });
    }

    /**
     * Returns true when it had to request access, and the caller must stop and wait for the result
     * under permissionCode. It returns false when read access is already granted or the API level
     * is 22 or lower. Only read access is checked, but both read and write are requested.
     */
    public boolean checkStoragePermission(int permissionCode) {
        boolean result = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Requests microphone access under the given code when it is missing, but does not report
     * whether it did.
     */
    public void checkRecordPermission(int permissionCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, permissionCode);
        }

    }

    public void setEditActivityState(boolean locked) {
        this.editActivity.setDrawerLocked(locked);
    }

    /**
     * Built once. The dialog is 40 percent of the screen width, capped at the img_view_hight
     * dimension; a 1080-pixel-wide screen gives 432 pixels unless the cap is smaller.
     */
    public void createTextSizeDialog() {
        if (this.textSizeDialog == null) {
            this.textSizeDialog = new Dialog(mDoMoActivity, R.style.text_size_dialog);
            Window dialogWindow = this.textSizeDialog.getWindow();
            this.textSizeDialog.setCancelable(true);
            View displayView = this.mDoMoActivity.getLayoutInflater().inflate(R.layout.text_size_dialog, null);
            this.textSizeText = (TextView) displayView.findViewById(R.id.text_size_text);
            dialogWindow.setContentView(displayView);
            WindowManager m = this.mDoMoActivity.getWindowManager();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int) (AppUtils.getScreenSize(m).x * 0.4);
            if (p.width > (int) this.mDoMoActivity.getResources().getDimension(R.dimen.img_view_hight)) {
                p.width = (int) this.mDoMoActivity.getResources().getDimension(R.dimen.img_view_hight);
            }

            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.CENTER);
        }

    }

    /**
     * Sizes 0, 1 and 2 set the matching label text and font size; any other value leaves the label
     * as it is. Message 16 clears scaleBusy 500 ms later either way.
     */
    public void updateTextSizeLabel(int textSize) {
        if (textSize == 0) {
            this.textSizeText.setText(R.string.text_size_min);
            this.textSizeText.setTextSize(this.mDoMoActivity.getResources().getInteger(R.integer.text_size_min));
        } else if (textSize == 1) {
            this.textSizeText.setText(R.string.text_size_mid);
            this.textSizeText.setTextSize(this.mDoMoActivity.getResources().getInteger(R.integer.text_size_mid));
        } else if (textSize == 2) {
            this.textSizeText.setText(R.string.text_size_max);
            this.textSizeText.setTextSize(this.mDoMoActivity.getResources().getInteger(R.integer.text_size_max));
        }

        this.mHandler.sendEmptyMessageDelayed(16, 500L);
    }

    /**
     * Expects createTextSizeDialog to have run first, which onScale does. An open dialog only
     * updates its label; otherwise the dialog is shown. scaleBusy is set in both cases.
     */
    public void toggleTextSizeDialog() {
        if (this.textSizeDialog.isShowing()) {
            this.updateTextSizeLabel(this.textSize);
        } else {
            this.showTextSizeDialog(this.textSize);
        }

        this.scaleBusy = 1;
    }

    public void showTextSizeDialog(int textSize) {
        this.updateTextSizeLabel(textSize);
        this.textSizeDialog.show();
    }

    /**
     * The path is kept so a grant under code 7 can retry; task 18 copies the file to the temp
     * folder and shares it.
     */
    public void shareImageFile(String imageFilePath) {
        this.pendingSharePath = imageFilePath;
        if (this.checkStoragePermission(7)) {
            if (this.shareDialog != null && this.shareDialog.isShowing()) {
                this.shareDialog.dismiss();
            }
        } else {
            (new Thread(new NoteTask(18, imageFilePath))).start();
        }

    }

    public void markSaveRequired() {
        this.saveRequired = 1;
    }

    public void refreshList() {
        this.noteAdapter.notifyDataSetChanged();
    }

    public void onKeyboardShown() {
    }

    public void showEmptyHint() {
        AppUtils.showToast(this.mDoMoActivity, R.string.edit_empty_hint);
    }

    /**
     * Posting to the list's queue runs notifyDataSetChanged later, outside whatever call is
     * running now.
     */
    public void scheduleRefresh() {
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                NoteEditFragment.this.noteAdapter.notifyDataSetChanged();
            }
        });
    }

    public void resetEditMode() {
        this.editMode = -1;
        this.mDoMoActivity.invalidateOptionsMenu();
    }

    /**
     * Called when the long screenshot is ready. It only shares when the loading dialog is still
     * showing, so a capture the user cancelled, or one shouldContinue stopped, is not shared.
     * Check mode is turned off one second later by message 13.
     */
    @Override
    public void onFinished(String finishedShareTo) {
        if (finishedShareTo != null && this.isLoadingShowing()) {
            AppUtils.shareImage(this.mActivity, this.mDoMoActivity.getString(R.string.share), this
                    .mDoMoActivity.getString(R.string.app_name), finishedShareTo);
            this.loadingDialog.dismiss();
            this.mHandler.sendEmptyMessageDelayed(13, 1000L);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean touchResult = true;
        if (view.getId() == R.id.editRecyclerView) {
            // Two-finger events go only to the scale detector and are reported as consumed.
            if (event.getPointerCount() == 2 && this.scaleDetector != null) {
                this.scaleDetector.onTouchEvent(event);
                return touchResult;
            }

            this.touchConsumed = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.lastTouchPoint.set((int) event.getX(), (int) event.getY());
                this.touchDownTime = System.currentTimeMillis();
            } else if (event.getAction() != MotionEvent.ACTION_MOVE && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                if (!(Math.abs(this.lastTouchPoint.x - event.getX()) > this.touchSlop) && !(Math.abs(this.lastTouchPoint.y - event.getY()) > this.touchSlop) && System.currentTimeMillis() - this.touchDownTime <= 600L) {
                    int lastItem = this.layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastItem != -1) {
                        View itemView = this.recyclerView.findViewHolderForAdapterPosition(lastItem).itemView;
                        if (itemView != null && this.noteAdapter != null && event.getY() > itemView.getBottom()) {
                            this.noteAdapter.moveCursorToEnd();
                        }
                    }

                    // A tap returns false so the RecyclerView still handles it normally.
                    return false;
                }

                // A release that was a drag or a long press hides the adapter's floating toolbar.
                if (this.noteAdapter != null) {
                    this.noteAdapter.hideToolbar();
                }
            }
        }

        // touchConsumed was cleared above, so events other than two-finger ones are not consumed
        // here.
        touchResult = this.touchConsumed;
        return touchResult;
    }

    /**
     * Called by task 11 on its worker thread; it appends to noteItems directly, and message 11
     * later gives the list to the adapter.
     */
    public void addTextItem(String content) {
        NoteRow item = new NoteRow();
        item.type = 0;
        item.content = content;
        this.noteItems.add(item);
    }

    @Override
    public void onClick(View view) {
        // Calls the base class handler first, then handles this fragment's tool and share buttons.
        this.touchConsumed = false;
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tool_menu_paint:
                // The paint screen opens only when no storage request was needed; otherwise the
                // grant under code 10 opens it.
                if (!checkStoragePermission(10)) {
                    Intent intent = new Intent(mDoMoActivity, PaintMainActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tool_menu_photo:
                this.openPhotoPicker();
                break;
            case R.id.tool_menu_todo:
                // Shares lastClickTime with recording, so the to-do toggle ignores taps within
                // 1000 ms of the last one.
                if (System.currentTimeMillis() - this.lastClickTime > 1000L) {
                    this.noteAdapter.toggleTodo();
                    this.lastClickTime = System.currentTimeMillis();
                }
                break;
            case R.id.tool_menu_mic:
                this.toggleVoiceRecord();
                break;
            case R.id.tool_menu_mic_time:
                this.toggleVoiceRecord();
                break;
            case R.id.search_Clear:
                this.searchEditText.setText("");
                break;
            // Text share: task 8 builds the text and message 8 shares it.
            case R.id.share_by_text:
                (new Thread(new NoteTask(8))).start();
                this.shareDialog.dismiss();
                break;
            case R.id.share_by_img:
                // The image share waits for storage access (code 6) before it starts the long
                // screenshot.
                if (this.checkStoragePermission(6)) {
                    if (this.shareDialog != null && this.shareDialog.isShowing()) {
                        this.shareDialog.dismiss();
                    }
                    break;
                }
                this.startLongScreenshot();
                break;
            default:
                break;
        }

    }

    /**
     * Slides the action mode bar up by toolbarHeight when it is at rest, and back to 0 otherwise,
     * over 300 ms.
     */
    public void toggleActionBar() {
        if (this.actionBarView != null) {
            int translation = this.actionBarView.getTranslationY() == 0.0F ? -this.toolbarHeight : 0;
            ViewCompat.animate(this.actionBarView).translationY(translation).setStartDelay(0L).setDuration(300L).start();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request with no results, such as a cancelled dialog, leaves grantCheck at -1 and is
        // handled as a denial.
        int grantCheck = -1;
        if (grantResults != null && grantResults.length > 0)
            grantCheck = grantResults[0];
        // Code 2 is the microphone request; once granted, recording starts again.
        if (requestCode == this.codeTwo) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    toggleVoiceRecord();
                }
            } else {
                ExitDialogManager.getInstance().showDialog(this.mDoMoActivity, this.mDoMoActivity.getString(R.string.permission_error, this.mDoMoActivity.getString(R.string.permission_mic)), false);
            }
        } else if (requestCode == this.codeThree) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction == this.codeOne) {
                    this.openPhotoPicker();
                } else if (pendingAction == this.codeAltTwo) {
                    if (!TextUtils.isEmpty(this.imagePath)) {
                        if (pendingSource == this.codeOne) {
                            new Thread(new NoteTask(this.codeOne, this.imagePath)).start();
                        }
                    } else if (imagePathList != null && pendingSource == this.codeTwo) {
                        new Thread(new NoteTask(this.codeTwelve, this.imagePathList)).start();
                    }
                }

                this.pendingAction = -1;
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        } else if (requestCode == this.codeFive) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED && grantResults.length > 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.toggleVoiceRecord();
                }
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, AppUtils.concat(mDoMoActivity.getString(R.string.permission_mic), ",", mDoMoActivity.getString(R.string.permission_storage))), false);
            }
        } else if (requestCode == this.codeSix) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                this.startLongScreenshot();
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        } else if (requestCode == this.codeEight) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                if (this.shareItem != null) {
                    this.handleShareItem(this.shareItem);
                }
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        } else if (requestCode == this.codeSeven) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(this.pendingSharePath)) {
                    this.shareImageFile(this.pendingSharePath);
                }
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        } else if (requestCode == this.codeNine) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(this.currentPhotoPath)) {
                    this.shareAttachedFile(this.currentPhotoPath);
                }
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        } else if (requestCode == this.codeTen) {
            if (grantCheck == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(mDoMoActivity, PaintMainActivity.class);
                startActivity(intent);
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)), false);
            }
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Only the search field registers this watcher, and it only acts in search mode. A non-empty
     * keyword is searched and scrolled to; empty text clears the search with includeAllNotes true.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String content = editable.toString();
        if (this.editMode == this.codeTwo) {
            if (!TextUtils.isEmpty(content)) {
                this.noteAdapter.setSearchKeyword(content);
                this.noteAdapter.scrollToSearchMatch();
            } else {
                this.noteAdapter.clearSearch(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mDoMoActivity.toolbar.setNavigationIcon(R.drawable.edit_toolbar_back_style);
        this.mDoMoActivity.setToolbarTitle("");
        // The tap slop comes from a dimension resource in pixels.
        this.touchSlop = this.mActivity.getResources().getDimensionPixelSize(R.dimen.PaddingSizeSmaller);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mDoMoActivity != null) {
            this.mDoMoActivity.showTitle();
        }

    }

    /**
     * Saves whenever the fragment pauses, unless back handling or delete already set finishing.
     * The last saveNote argument is false here but true in handleBack.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.finishing == 0 && this.noteAdapter != null) {
            this.noteAdapter.saveNote(this.saveRequired, 0, this.editActivity.getSelectedTags(), false);
            (new Thread(new NoteTask(3))).start();
        }

    }

    /**
     * Keeps the share target in step with the page the user has swiped to.
     */
    @Override
    public void onPageSelected(int position) {
        this.currentPhotoPath = this.photoPaths.get(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void finishActionMode() {
        this.actionMode.finish();
    }

    /**
     * Only the photo viewer builds a menu. It looks up the action mode bar, colours the toolbar
     * black and slides the bar away after 1.5 s. Returning true lets the mode start in every case.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (this.editMode == 1) {
            this.actionBarView = this.mActivity.findViewById(R.id.action_mode_bar);
            this.actionBarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(NoteEditFragment.this.actionBarView).translationY(-NoteEditFragment
                            .this.toolbarHeight).setDuration(500L).start();
                }
            }, 1500L);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit_photo_actionbar, menu);
            this.mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(this.mDoMoActivity.getResources(), R.color.black, null));
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * In the photo viewer, the share item sends the photo on screen through shareAttachedFile.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (this.editMode == 1 && id == R.id.edit_photo_menu_share) {
            this.shareAttachedFile(this.currentPhotoPath);
        }

        return true;
    }

    /**
     * Leaving the photo viewer fades it out over 200 ms; message 7 hides the layout 300 ms later,
     * after the fade. The toolbar turns white again and the bar slides back. Resetting editMode to
     * -1 brings back the normal menu on rebuild.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (this.editMode == 1) {
            ViewCompat.animate(photoLayout).alpha(0.0F).setDuration(200L).start();
            mDoMoActivity.toolbar.setVisibility(View.VISIBLE);
            this.fragmentLayout.setVisibility(View.VISIBLE);
            this.toolLayout.setVisibility(View.VISIBLE);
            this.mHandler.sendEmptyMessageDelayed(7, 300L);
            this.mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(this.mDoMoActivity
                    .getResources(), R.color.white, null));
            ViewCompat.animate(this.actionBarView).translationY(0.0F).setStartDelay(0L).setDuration(300L).start();
            this.editMode = -1;
            this.photoShowing = 0;
        }

        if (this.actionBarView != null) {
            this.actionBarView.setAlpha(1.0F);
        }

        this.actionBarView.setBackgroundColor(ResourcesCompat.getColor(this.mDoMoActivity.getResources(), R.color.white,
                null));
        this.editActivity.setDrawerLocked(false);
        this.mDoMoActivity.invalidateOptionsMenu();
    }

    /**
     * Builds the toolbar for the current editMode. The photo viewer (1) adds nothing here because
     * its menu belongs to the action mode.
     */
    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
        super.onCreateCustomOptionsMenus(menu, inflater);
        if (this.editMode == -1) {
            this.mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(this.mDoMoActivity.getResources(), R.color.white, null));
            // When the app-wide lock flag is set, a menu without the lock item is used. Otherwise
            // the lock icon follows noteLocked and undo is enabled only when the adapter's undo
            // stack is not empty.
            if (!MyApplication.from(mActivity).locked) {
                inflater.inflate(R.menu.edit_actionbar, menu);
                menu.findItem(R.id.tool_menu_lock).setIcon(this.noteLocked ? R.drawable.edit_toolbar_lock_style : R.drawable.edit_toolbar_unlock_style);
                if (this.noteAdapter == null) {
                    menu.findItem(R.id.tool_menu_undo).setEnabled(false);
                } else {
                    menu.findItem(R.id.tool_menu_undo).setEnabled(this.noteAdapter.undoStackSize() > 0);
                }
            } else {
                inflater.inflate(R.menu.edit_actionbar_no_lock, menu);
            }

            // The time view is removed before it is added, so repeated rebuilds never attach it
            // twice.
            this.mDoMoActivity.toolbar.removeView(this.timeToolbarView);
            this.mDoMoActivity.toolbar.addView(this.timeToolbarView);
            this.mDoMoActivity.showTitle();
        } else if (this.editMode == 2) {
            if (!this.searchViewAdded) {
                this.mDoMoActivity.toolbar.removeView(this.timeToolbarView);
                this.mDoMoActivity.toolbar.addView(this.searchToolbarView);
                this.searchViewAdded = true;
            }
        } else if (this.editMode == 3) {
            inflater.inflate(R.menu.edit_actionbar_copy, menu);
            this.mDoMoActivity.toolbar.removeView(this.timeToolbarView);
            menu.findItem(R.id.tool_menu_select_copy)
                    .setEnabled(!this.selecting)
                    .setIcon(this.selecting ? R.drawable.ic_tool_copy_close : R.drawable.edit_toolbar_copy_style);
            menu.findItem(R.id.tool_menu_select_cut)
                    .setEnabled(!this.selecting)
                    .setIcon(this.selecting ? R.drawable.ic_tool_cut_close : R.drawable.edit_toolbar_cut_style);
            menu.findItem(R.id.tool_menu_select_del)
                    .setEnabled(!this.selecting)
                    .setIcon(this.selecting ? R.drawable.ic_tool_del_close : R.drawable.edit_toolbar_del_style);
            // Paste is enabled when MyApplication.sNotes has copied items or the clipboard holds
            // text.
            if (MyApplication.sNotes.size() != 0 || !TextUtils.isEmpty(NoteRepository.getClipboardText(this.mDoMoActivity))) {
                menu.findItem(R.id.tool_menu_select_paste).setEnabled(true).setIcon(R.drawable.edit_toolbar_paste_style);
            } else {
                menu.findItem(R.id.tool_menu_select_paste).setEnabled(false).setIcon(R.drawable.ic_tool_paste_close);
            }

            this.mDoMoActivity.hideTitle();
        }

    }

    /**
     * The adapter's floating toolbar is hidden before any item runs. The method always returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.noteAdapter.hideToolbar();
        switch (item.getItemId()) {
            case R.id.tool_menu_lock: {
                // Locking happens at once and is saved later. Unlocking depends on the protection
                // type: 0 unlocks directly, 1 opens the fingerprint dialog whose onSuccess
                // unlocks, and 2 asks UnlockHelper. A non-zero return there unlocks at once;
                // otherwise onActivityResult handles the outcome.
                if (!noteLocked) {
                    noteLocked = true;
                    AppUtils.showToast(mActivity, R.string.note_locked_success);
                    mActivity.invalidateOptionsMenu();
                    saveRequired = 1;
                    break;
                }

                int protectType = FingerprintUtils.getProtectedType(mDoMoActivity);
                if (protectType == 0) {
                    unlockNote();
                    break;
                }

                if (protectType == 1) {
                    unlockDialog = FingerprintUtils.showFingerprintDialog(mDoMoActivity, this);
                    break;
                }

                if (protectType == 2 && UnlockHelper.requestUnlock(this.mActivity, this, "key_lock_notes") != 0) {
                    unlockNote();
                }
                break;
            }
            case R.id.tool_menu_tag:
                if (this.editActivity.isDrawerOpen()) {
                    this.editActivity.closeDrawer();
                    break;
                }

                this.editActivity.openDrawer();
                break;
            case R.id.tool_menu_share:
                this.createShareDialog();
                this.hideSoftInput();
                this.shareDialog.show();
                break;
            case R.id.tool_menu_search:
                this.startSearch();
                // The search field gets focus and the keyboard 300 ms later, through message 14,
                // after the menu rebuild has added the search view.
                this.mHandler.sendEmptyMessageDelayed(14, 300L);
                break;
            case R.id.tool_menu_undo:
                if (this.noteAdapter.undoStackSize() > 0) {
                    this.noteAdapter.undo();
                    this.noteAdapter.notifyDataSetChanged();
                }

                // The menu is rebuilt so the undo item is disabled once the stack is empty.
                this.mActivity.invalidateOptionsMenu();
                break;
            case R.id.tool_menu_del:
                // finishing stops onPause from saving a note that task 4 is about to move and
                // close.
                this.finishing = 1;
                new Thread(new NoteTask(4, -1)).start();
                break;
            case R.id.tool_menu_copy:
                // Task 10 saves the current content and then turns the editor into an unsaved
                // copy.
                new Thread(new NoteTask(10)).start();
                break;
            case R.id.tool_menu_select_copy:
                this.noteAdapter.copySelection();
                this.endSelection();
                break;
            case R.id.tool_menu_select_cut:
                this.noteAdapter.cutSelection();
                this.endSelection();
                break;
            case R.id.tool_menu_select_paste:
                this.noteAdapter.commitContent(-1);
                this.endSelection();
                break;
            case R.id.tool_menu_select_del:
                this.noteAdapter.deleteSelectionRange();
                this.endSelection();
                break;
            default:
                break;
        }

        return false;
    }

    public void createShareDialog() {
        if (this.shareDialog == null) {
            this.shareDialog = new Dialog(this.mDoMoActivity, R.style.share_dialog);
            Window dialogWindow = this.shareDialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.rec_style);
            this.shareDialog.setCancelable(true);
            this.shareDialog.setCanceledOnTouchOutside(true);
            View displayView = this.mDoMoActivity.getLayoutInflater().inflate(R.layout.edit_share_layout, null);
            this.shareImageLayout = (LinearLayout) displayView.findViewById(R.id.share_by_img);
            this.shareTextLayout = (LinearLayout) displayView.findViewById(R.id.share_by_text);
            LollipopDrawablesCompat.setBackground(this.shareImageLayout, R.drawable.ripple_background_demo, null);
            LollipopDrawablesCompat.setBackground(this.shareTextLayout, R.drawable.ripple_background_demo, null);
            this.shareImageLayout.setOnClickListener(this);
            this.shareTextLayout.setOnClickListener(this);
            dialogWindow.setContentView(displayView);
            WindowManager m = this.mDoMoActivity.getWindowManager();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int) (AppUtils.getScreenSize(m).x * 0.9);
            if (p.width > (int) this.mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width)) {
                p.width = (int) this.mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width);
            }

            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.CENTER);
        }

    }

    /**
     * Applies results that tasks and callbacks send as message numbers, using the fields those
     * tasks wrote.
     */
    @Override
    public void ui(int resultCode, Message msg) {
        switch (msg.what) {
            case 1: {
                Bundle msgData = msg.getData();
                // Result of task 1: "_image_max" means the thumbnail was too tall and was deleted.
                // "_tag" true inserts one image item. Anything else shows the image_null toast.
                if (msgData.getBoolean("_image_max")) {
                    AppUtils.showToast(this.mDoMoActivity, R.string.image_max);
                    break;
                }

                if (msgData.getBoolean("_tag")) {
                    List<NoteRow> imageItems = new ArrayList<>();
                    imageItems.add(this.noteAdapter.createImageItem(null, 0L, msgData.getString("_image"), msgData.getString("_imageData"), this.screenWidth));
                    this.noteAdapter.insertItems(imageItems);
                    break;
                }

                AppUtils.showToast(this.mDoMoActivity, R.string.image_null);
                break;
            }
            case 2:
                // Task 2 replaced the noteItems reference with the loaded list, so a new adapter
                // is built over it instead of reusing the old one.
                this.tempItems.clear();
                this.noteAdapter = new NoteEditAdapter(this.mDoMoActivity, this.noteItems, this
                        .recyclerView, this, this.noteId, 0);
                this.recyclerView.setAdapter(this.noteAdapter);
                this.noteAdapter.setVoiceClickListener(this);
                this.noteAdapter.setImageClickListener(this);
                this.editActivity.setTagList(this.displayedTags);
                this.editActivity.updateAddTagVisibility(this.displayedTags, 1);
                if (!TextUtils.isEmpty(this.dateText)) {
                    // The year label is the first four characters of dateText; the day label
                    // formats createTime, which is in seconds, after multiplying it by 1000.
                    this.yearText.setText(this.dateText.substring(0, 4));
                    this.dayText.setText(DateUtils.formatDateTime(this.mDoMoActivity, this.createTime * 1000L, DateUtils.FORMAT_ABBREV_MONTH));
                }
                break;
            case 5:
                this.micTimeText.setVisibility(View.VISIBLE);
                this.micIcon.setVisibility(View.GONE);
                this.micTimeText.setText(AppUtils.formatDuration(this.recordTime));
                break;
            // Recording finished or failed: the mic icon returns. An item is inserted only when
            // the recording was not cancelled and voicePath is not "SHOT_MARK". The note is saved
            // either way.
            case 6:
                this.micTimeText.setVisibility(View.GONE);
                this.micIcon.setVisibility(View.VISIBLE);
                if (!this.recordCancelled && !"SHOT_MARK".equals(this.voicePath)) {
                    this.noteAdapter.insertVoiceItem(this.voicePath);
                    AppUtils.showToast(this.mDoMoActivity, R.string.record_succeed);
                }

                this.noteAdapter.saveNote(this.saveRequired, 0, this.editActivity
                        .getSelectedTags(), false);
                this.recordCancelled = false;
                break;
            case 7:
                this.photoLayout.setVisibility(View.GONE);
                break;
            case 8:
                AppUtils.shareText(this.mDoMoActivity, this.mDoMoActivity.getString(R.string.share), this.shareText);
                this.shareText = null;
                break;
            case 9:
                this.editActivity.setTagList(this.displayedTags);
                break;
            // After task 10's copy, the adapter drops its note id and the creation date becomes
            // now. saveRequired is set so the copy is stored as a new note on the next save.
            case 10: {
                this.noteAdapter.resetNoteId();
                long createSeconds = AppUtils.currentTimeSeconds();
                this.dateText = AppUtils.formatCompactTimestamp(String.valueOf(createSeconds));
                this.createTime = createSeconds;
                if (!TextUtils.isEmpty(this.dateText)) {
                    this.yearText.setText(this.dateText.substring(0, 4));
                    this.dayText.setText(DateUtils.formatDateTime(this.mDoMoActivity, this.createTime * 1000L, DateUtils.FORMAT_ABBREV_MONTH));
                }

                this.mDoMoActivity.invalidateOptionsMenu();
                this.noteAdapter.setItems(this.noteItems);
                AppUtils.showToast(this.mDoMoActivity, R.string.copy_success);
                this.saveRequired = 1;
                break;
            }
            case 11:
                this.noteAdapter.setItems(this.noteItems);
                break;
            // After task 12 has appended shared images, the list scrolls to the last item and the
            // import dialog closes.
            case 12:
                this.noteAdapter.setItems(this.noteItems);
                this.recyclerView.scrollToPosition(this.noteItems.size() - 1);
                if (this.saveDialog != null) {
                    this.saveDialog.dismiss();
                }
                break;
            case 13:
                this.noteAdapter.setCheckMode(false);
                break;
            case 14:
                // The search field is made focusable before requestFocus. The keyboard is toggled
                // only when it is hidden, because a toggle would close an open one.
                this.searchEditText.setFocusable(true);
                this.searchEditText.setFocusableInTouchMode(true);
                this.searchEditText.requestFocus();
                if (!this.editActivity.isKeyboardShown()) {
                    AppUtils.toggleKeyboard(this.mDoMoActivity);
                }
                break;
            case 15:
                this.applyTextSize(this.textSize);
                this.textSizeDialog.dismiss();
                break;
            case 16:
                this.scaleBusy = 0;
                break;
            case 20:
                this.showSaveDialog();
                break;
            case 21: {
                if (this.saveDialog != null) {
                    this.saveDialog.dismiss();
                }

                List<NoteRow> extraItems = (List<NoteRow>) msg.obj;
                this.noteAdapter.insertItems(extraItems);
                break;
            }
            // Same as message 6 but after task 22 copied a voice file; it also clears
            // MyApplication.sLogTag and rebuilds the menu.
            case 22:
                this.micTimeText.setVisibility(View.GONE);
                this.micIcon.setVisibility(View.VISIBLE);
                if (!this.recordCancelled && !"SHOT_MARK".equals(this.voicePath)) {
                    this.noteAdapter.insertVoiceItem(this.voicePath);
                    AppUtils.showToast(this.mDoMoActivity, R.string.record_succeed);
                }

                this.noteAdapter.saveNote(this.saveRequired, 0, this.editActivity
                        .getSelectedTags(), false);
                this.recordCancelled = false;
                MyApplication.sLogTag = "";
                this.refreshOptionsMenu();
                break;
            // Inserts the image found by task 23 from the image data in MyApplication.sLogTag,
            // then clears that value.
            case 23: {
                Bundle data = msg.getData();
                List<NoteRow> cameraItems = new ArrayList<>();
                cameraItems.add(this.noteAdapter.createImageItem(null, 0L, data.getString("_image"), data.getString("_imageData"), this.screenWidth));
                this.noteAdapter.insertItems(cameraItems);
                MyApplication.sLogTag = "";
                this.refreshOptionsMenu();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlocking through UnlockHelper returns here; a passing result unlocks the note in the
        // same way as unlockNote.
        if (requestCode == UnlockHelper.REQUEST_UNLOCK && UnlockHelper.checkResult(requestCode, resultCode, data)) {
            AppUtils.showToast(this.mActivity, R.string.note_locked_unlock_success);
            this.noteLocked = false;
            this.saveRequired = 1;
            this.mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still running is stopped through toggleVoiceRecord, so its 1000 ms guard
        // applies here too.
        if (this.recordState == 1) {
            this.toggleVoiceRecord();
        }

        if (this.actionReceiver != null) {
            this.mDoMoActivity.unregisterReceiver(actionReceiver);
        }

    }

    /**
     * Marks the note for saving so the unlocked state is written, and rebuilds the menu to show
     * the unlocked icon.
     */
    public void unlockNote() {
        AppUtils.showToast(this.mActivity, R.string.note_locked_unlock_success);
        this.noteLocked = false;
        this.saveRequired = 1;
        this.mActivity.invalidateOptionsMenu();
    }

    @Override
    public boolean onControlClick(MicPlayDialog dialog, int action) {
        // Action 0 steps to the previous voice clip and action 1 to the next; nothing happens at
        // either end of the list. A new source is loaded only when the list has more than one
        // path. Always returns false.
        if (action == 0) {
            if (this.voiceIndex != 0) {
                --this.voiceIndex;
                this.updateVoiceNavigation(this.voiceIndex);
                this.currentVoicePath = this.voicePaths.get(this.voiceIndex);
                if (this.voicePaths.size() > 1) {
                    this.voicePlayer.reset();
                    this.voicePlayer.loadSource(this.currentVoicePath);
                }
            }
        } else if (action == 1) {
            if (this.voiceIndex != this.voicePaths.size() - 1) {
                ++this.voiceIndex;
                this.updateVoiceNavigation(this.voiceIndex);
                if (this.voicePaths.size() > 1) {
                    this.currentVoicePath = this.voicePaths.get(this.voiceIndex);
                    this.voicePlayer.reset();
                    this.voicePlayer.loadSource(this.currentVoicePath);
                }
            }
        }

        return false;
    }

    /**
     * Greys out the arrow that has no clip in its direction and clamps voiceIndex to the list. For
     * example, with 3 paths and position 2 the previous arrow stays active, the next arrow is
     * greyed and voiceIndex becomes 2. A single path greys both.
     */
    public void updateVoiceNavigation(int position) {
        int afterPosition = position + 1;
        if (position - 1 >= 0) {
            this.voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_play_dialog_befor_style);
        } else {
            this.voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
            this.voiceIndex = 0;
        }

        if (afterPosition <= this.voicePaths.size() - 1) {
            this.voicePlayer.getAfterButton().setImageResource(R.drawable.mic_play_dialog_after_style);
        } else {
            this.voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
            this.voiceIndex = this.voicePaths.size() - 1;
        }

        if (this.voiceIndex == 0 && this.voicePaths.size() == 1) {
            this.voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
            this.voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
        }

    }

    @Override
    public boolean onDismissed(MicPlayDialog player) {
        return false;
    }

    public void onCaptureStarted() {
    }

    /**
     * pendingAction 1 lets a storage grant reopen the picker. The picker allows up to 9 photos,
     * the camera and GIFs, uses 4 grid columns, and starts for request code 233.
     */
    private void openPhotoPicker() {
        this.pendingAction = 1;
        if (!this.checkStoragePermission(3)) {
            PhotoPickerBuilder.builder().setPhotoCount(9).setShowCamera(true).setShowGif(true).setPreviewEnabled(false).setGridColumnCount(4).start(this.mActivity, 233);
        }

    }

    /**
     * Selection handle moves from the list update the adapter's start and end bounds.
     */
    @Override
    public void onStartMarkerMoved(Rect rect) {
        this.noteAdapter.setStartBounds(rect);
    }

    @Override
    public void onEndMarkerMoved(Rect rect) {
        this.noteAdapter.setEndBounds(rect);
    }

    /**
     * Turns a fraction into a whole percent, for example 0.37 becomes 37, shown after the loading
     * string.
     */
    @Override
    public void onProgress(float progress) {
        this.loadProgress = (int) (100.0F * progress);
        this.loadingDialog.setMessage(AppUtils.concat(this.mDoMoActivity.getString(R.string.loading), String.valueOf(this.loadProgress), "%"));
    }

    /**
     * Returns true when the capture exceeds 40 pages, after closing the progress dialog and
     * offering text sharing instead; otherwise returns false.
     */
    @Override
    public boolean shouldContinue(int pageCount) {
        if (pageCount > 40) {
            loadingDialog.dismiss();
            mHandler.sendEmptyMessageDelayed(13, 1000L);
            showLongImageHint();
            return true;
        }

        return false;
    }

    /**
     * Only adapter mode 2 forwards the touch to the list's drag handling.
     */
    @Override
    public void onDownTouch(float x, float y) {
        if (this.noteAdapter.getMode() == 2) {
            recyclerView.dispatchDragToHolder(recyclerView, (int) x, (int) y);
        }
    }

    public int getNoteId() {
        return this.noteId;
    }

    public void hideNoteToolbar() {
        this.noteAdapter.hideToolbar();
    }

    public boolean isNewNote() {
        return this.newNote;
    }

    public long getTagId() {
        return this.tagId;
    }

    /**
     * The progress dialog is shown before the capture starts, so onFinished finds it showing; this
     * fragment gets both progress and completion callbacks.
     */
    public void startLongScreenshot() {
        showLoadProgress();
        this.longImageShare = new LongScreenshot(this.recyclerView, this);
        this.longImageShare.startCapture(this);
        if (this.shareDialog != null && this.shareDialog.isShowing()) {
            this.shareDialog.dismiss();
        }
    }

    /**
     * The keyboard is hidden only when some view has focus, since its window token is needed.
     */
    public void hideSoftInput() {
        if (mDoMoActivity.getCurrentFocus() != null && this.inputMethodManager != null && this.inputMethodManager.isActive()) {
            this.inputMethodManager.hideSoftInputFromWindow(mDoMoActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    public int isPhotoShowing() {
        return this.photoShowing;
    }

    /**
     * Clears the progress and drops the capture object after a long screenshot.
     */
    public void resetScreenshot() {
        this.loadProgress = -1;
        this.longImageShare = null;
    }

    public boolean isLoadingShowing() {
        return this.loadingDialog.isShowing();
    }

    public int getFinishFlag() {
        return this.finishFlag;
    }

    @Override
    public void onVoiceClick(List<String> paths, int position) {
        playVoice(paths, position);
    }

    @Override
    public void onImageClick(View imageView, int position, List<String> imagePaths) {
        openPhotoViewer(imageView, position, imagePaths);
    }

    /**
     * Built once. It offers a text share through task 8 when the long image is too long.
     */
    public void showLongImageHint() {
        if (this.longImageDialog != null) {
            this.longImageDialog.show();
        } else {
            this.longImageDialog = new ConfirmDialog(this.mDoMoActivity);
            this.longImageDialog.setTitle(R.string.first_dialog_title);
            this.longImageDialog.setMessage(R.string.share_long_img_prompt);
            this.longImageDialog.setCancelable(true);
            this.longImageDialog.setCanceledOnTouchOutside(true);
            this.longImageDialog.setPositiveButton(R.string.share_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (new Thread(new NoteTask(8))).start();
                    NoteEditFragment.this.longImageDialog.dismiss();
                }
            });
            this.longImageDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteEditFragment.this.longImageDialog.dismiss();
                }
            });
            this.longImageDialog.show();
        }
    }

    @Override
    public boolean onPlayCompleted(MicPlayDialog dialog) {
        return false;
    }

    /**
     * The undo hint appears only once; the "isFirstUnDo" preference is set right after it is
     * shown.
     */
    public void checkFirstUndo() {
        if (!AppUtils.getPrefBoolean(this.mDoMoActivity, "isFirstUnDo", false)) {
            this.showUndoDialog();
            AppUtils.putPref(this.mDoMoActivity, "isFirstUnDo", Boolean.valueOf(true));
        }
    }

    /**
     * Both the service connection and the recorder's listener, so the service reports time,
     * failure and the saved file straight to the fragment.
     */
    class RecorderConnection implements ServiceConnection, RecorderService.RecordListener {
        @Override
        public void onRecordFailed() {
            if (NoteEditFragment.this.recordState == 1) {
                // The failure is marked so message 6 inserts nothing. lastClickTime is zeroed so
                // toggleVoiceRecord's 1000 ms guard accepts the stop.
                NoteEditFragment.this.recordCancelled = true;
                NoteEditFragment.this.lastClickTime = 0L;
                NoteEditFragment.this.toggleVoiceRecord();
                // The service saves nothing after a failed start, so the mic comes back here.
                NoteEditFragment.this.mHandler.sendEmptyMessage(6);
            }

        }

        /**
         * Each tick stores the elapsed time and sends message 5 to refresh the timer label.
         */
        @Override
        public void onElapsedChanged(long millis) {
            NoteEditFragment.this.recordTime = millis;
            NoteEditFragment.this.mHandler.sendEmptyMessage(5);
        }

        /**
         * An empty path is ignored; otherwise message 6 inserts the recording.
         */
        @Override
        public void onRecordSaved(String filePath) {
            if (!TextUtils.isEmpty(filePath)) {
                NoteEditFragment.this.voicePath = filePath;
                NoteEditFragment.this.mHandler.sendEmptyMessage(6);
            }

        }

        /**
         * The service is local, so the binder is cast to RecorderService.LocalBinder. Recording
         * starts as soon as the connection exists.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NoteEditFragment.this.recorderService = ((RecorderService.LocalBinder) service)
                    .getService();
            NoteEditFragment.this.recorderService.setListener(this);
            NoteEditFragment.this.recorderService.toggleRecording();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * One background job per instance: taskType picks the case and the constructor supplies the
     * argument the case reads. Each job runs on a new Thread. Jobs write fragment fields directly
     * and send a message so ui() applies the result.
     */
    class NoteTask implements Runnable {
        String contentArg = null;
        int taskType;
        int intArg;
        ArrayList<String> listArg;

        public NoteTask(int taskType) {
            this.taskType = taskType;
        }

        public NoteTask(int taskType, int intArg) {
            this.taskType = taskType;
            this.intArg = intArg;
        }

        public NoteTask(int taskType, String contentArg) {
            this.contentArg = contentArg;
            this.taskType = taskType;
        }

        public NoteTask(int taskType, ArrayList<String> listArg) {
            this.taskType = taskType;
            this.listArg = listArg;
        }

        @Override
        public void run() {
            switch (taskType) {
                case 1: {
                    Bundle bundle = new Bundle();
                    // Paths that start with "R" are used as both the image and its image data
                    // without a thumbnail. Other paths get a thumbnail scaled to the screen width.
                    // One taller than three screen heights (for example 6000 pixels on a 1920
                    // screen) is deleted and reported as too large.
                    if (!contentArg.startsWith("R")) {
                        String thumbPath = AppUtils.saveThumbnail(NoteEditFragment.this.mDoMoActivity, NoteEditFragment.this.screenWidth, contentArg);
                        int imgHeight = thumbPath == null ? 0 : ((Integer) AppUtils.calcImageSize(NoteEditFragment.this.mDoMoActivity, thumbPath).get("_height")).intValue();
                        if (imgHeight > AppUtils.getScreenHeight(NoteEditFragment.this.mDoMoActivity) * 3) {
                            AppUtils.deleteFileQuietly(new File(thumbPath));
                            bundle.putBoolean("_image_max", true);
                        } else if (!TextUtils.isEmpty(thumbPath)) {
                            bundle.putBoolean("_tag", true);
                            bundle.putString("_image", contentArg);
                            bundle.putString("_imageData", thumbPath);
                        } else {
                            bundle.putBoolean("_tag", false);
                        }
                    } else {
                        bundle.putBoolean("_tag", true);
                        bundle.putString("_image", contentArg);
                        bundle.putString("_imageData", contentArg);
                    }

                    Message message = new Message();
                    message.what = 1;
                    message.setData(bundle);
                    NoteEditFragment.this.mHandler.sendMessage(message);
                    break;
                }
                case 2: {
                    List<String> tagNames = new ArrayList<>();
                    if (intArg != -1) {
                        // Loads the row for the given id; message 2 is sent only when the row
                        // exists.
                        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{String.valueOf(intArg)});
                        if (cursor.moveToFirst()) {
                            String content = cursor.getString(cursor.getColumnIndex("_content"));
                            String tagIds = cursor.getString(cursor.getColumnIndex("_tag_id"));
                            long createDate = cursor.getLong(cursor.getColumnIndex("_create_date"));
                            NoteEditFragment.this.dateText = AppUtils.formatCompactTimestamp(String.valueOf(createDate));
                            NoteEditFragment.this.createTime = createDate;
                            // The stored lock value overrides the one from the intent, and
                            // lockedOnLoad keeps it unchanged for later comparison.
                            int lockValue = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
                            NoteEditFragment.this.noteLocked = lockValue != 0;
                            NoteEditFragment.this.lockedOnLoad = NoteEditFragment.this.noteLocked;
                            if (!TextUtils.isEmpty(tagIds)) {
                                // the stored value is wrapped in brackets, e.g. "[1, 2]"
                                for (String part : tagIds.substring(1, tagIds.length() - 1).split(",")) {
                                    if (!TextUtils.isEmpty(part)) {
                                        String tagKey = part.trim();
                                        // Only tag ids that still exist are kept; their names are
                                        // collected so they can be left out of the remaining tag
                                        // list.
                                        if (NoteRepository.hasTag(tagKey)) {
                                            NoteEditFragment.this.tagList.add(new TagItem(2, NoteRepository.getTagName(tagKey), tagKey, 1, -1));
                                            tagNames.add(NoteRepository.getTagName(tagKey));
                                        }
                                    }
                                }
                            }

                            // The drawer list holds all other tags, with the note's own tags
                            // placed first.
                            NoteEditFragment.this.displayedTags = NoteRepository.getTagsExcluding(tagNames);
                            NoteEditFragment.this.displayedTags.addAll(0, NoteEditFragment.this.tagList);
                            NoteEditFragment.this.noteItems = NoteRepository.parseContent(0, String.valueOf(intArg), content, NoteEditFragment.this.screenWidth);
                            if (!NoteEditFragment.this.noteItems.isEmpty()) {
                                // keep an empty text item before a leading and after a trailing non-text item
                                for (int pass = 0; pass < 2; ++pass) {
                                    // The second pass works out the last index after the first
                                    // pass may have inserted at 0. For example, [type 1, type 0]
                                    // becomes ["", type 1, type 0].
                                    int index = pass == 0 ? 0 : NoteEditFragment.this.noteItems.size() - 1;
                                    int type = NoteEditFragment.this.noteItems.get(index).type;
                                    if (1 == type || 3 == type) {
                                        NoteRow emptyItem = new NoteRow();
                                        emptyItem.type = 0;
                                        emptyItem.content = "";
                                        NoteEditFragment.this.noteItems.add(pass == 0 ? 0 : index + 1, emptyItem);
                                    }
                                }
                            }

                            NoteEditFragment.this.mHandler.sendEmptyMessage(2);
                        }

                        cursor.close();
                    }
                    break;
                }
                // Reads the drawer tags back from the activity and, for each tag of type 1 with
                // status 0, updates its state for this noteId.
                case 3: {
                    NoteEditFragment.this.displayedTags = NoteEditFragment.this.editActivity.getTagItems();
                    int tagCount = NoteEditFragment.this.displayedTags.size();

                    for (int i = 0; i < tagCount; ++i) {
                        TagItem tagItem = NoteEditFragment.this.displayedTags.get(i);
                        if (tagItem.type == 1 && tagItem.status == 0) {
                            NoteRepository.updateTagState(tagItem.id, NoteEditFragment.this.noteId, 1);
                        }
                    }
                    break;
                }
                case 4:
                    // An unsaved note (-1) has nothing stored. A saved one gets recover state 0
                    // and a "del_note" broadcast.
                    if (NoteEditFragment.this.noteId != -1) {
                        NoteRepository.updateRecoverState(0, String.valueOf(NoteEditFragment.this.noteId));
                        NoteEditFragment.this.mDoMoActivity.sendBroadcast(new Intent("del_note"));
                    }

                    if (NoteEditFragment.this.fromSearch) {
                        Intent refreshIntent = new Intent("com.evrarel.notes.activity.search.refresh");
                        refreshIntent.putExtra("del", true);
                        NoteEditFragment.this.mDoMoActivity.sendBroadcast(refreshIntent);
                    }

                    NoteEditFragment.this.mDoMoActivity.finish();
                    break;
                // Builds share text from the adapter's current items, not from the stored note.
                case 8:
                    NoteEditFragment.this.shareText = NoteRepository.toShareText(NoteEditFragment.this.noteAdapter.getItems());
                    NoteEditFragment.this.mHandler.sendEmptyMessage(8);
                    break;
                // Tag list for a new note: every tag except the preset one, with the preset tag
                // placed first. An empty id adds nothing in front.
                case 9: {
                    List<String> tagNames = new ArrayList<>();
                    tagNames.add(NoteRepository.getTagName(contentArg));
                    NoteEditFragment.this.displayedTags = NoteRepository.getTagsExcluding(tagNames);
                    String tagName = NoteRepository.getTagName(contentArg);
                    if (!TextUtils.isEmpty(contentArg)) {
                        NoteEditFragment.this.displayedTags.add(0, new TagItem(2, tagName, contentArg, 1, -1));
                    }

                    NoteEditFragment.this.mHandler.sendEmptyMessage(9);
                    break;
                }
                case 10: {
                    // Saves the current items as mode 1 when the note is new (id below 0),
                    // otherwise mode 2. Then each item is cloned into the same list so the
                    // editor's copy shares no objects with what was saved. noteId becomes -1 so
                    // later saves create a new note.
                    NoteEditFragment.this.noteAdapter.saveNoteToDb(NoteEditFragment.this.noteId < 0 ? 1 : 2, NoteEditFragment.this.noteAdapter.getItems(), NoteEditFragment.this.noteAdapter.collectNoteTagIds(NoteEditFragment.this.editActivity.getSelectedTags()), NoteEditFragment.this.noteLocked ? 1 : 0, false);
                    NoteEditFragment.this.noteItems = NoteEditFragment.this.noteAdapter.getItems();
                    List<NoteRow> items = new ArrayList<>();
                    int size = NoteEditFragment.this.noteItems.size();

                    for (int i = 0; i < size; ++i) {
                        items.add(NoteRow.cloneItem(NoteEditFragment.this.noteItems.get(i)));
                    }

                    NoteEditFragment.this.noteItems.clear();
                    NoteEditFragment.this.noteItems.addAll(items);
                    NoteEditFragment.this.noteId = -1;
                    NoteEditFragment.this.mHandler.sendEmptyMessage(10);
                    break;
                }
                case 11: {
                    File file;

                    try {
                        file = new File(contentArg);
                        // Files larger than the limit end the task without loading anything.
                        if (file.length() > 524288000L) { //500M
                            break;
                        }
                    } catch (Exception e) {
                        file = null;
                    }

                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        StringBuffer stringBuffer = new StringBuffer();

                        String line;
                        int lineCount = 0;
                        // Each chunk of 100 lines becomes one text item. For example, 250 lines
                        // give items of 100, 100 and 50 lines. When the count is an exact multiple
                        // of 100, a final empty item is still added.
                        while ((line = reader.readLine()) != null) {
                            ++lineCount;
                            stringBuffer.append(line).append("\n");
                            if (lineCount % 100 == 0) {
                                addTextItem(stringBuffer.toString());
                                stringBuffer = new StringBuffer();
                                lineCount = 0;
                            }
                        }

                        if (lineCount < 100) {
                            addTextItem(stringBuffer.toString());
                        }

                        mHandler.sendEmptyMessage(11);
                    } catch (Exception ex) {
                        break;
                    }
                    break;
                }
                case 12: {
                    // Message 20 shows the import dialog first. Image data already stored for a
                    // path is reused; otherwise a thumbnail is made. Null paths and failed
                    // thumbnails are skipped.
                    NoteEditFragment.this.mHandler.sendEmptyMessage(20);
                    List<NoteRow> shareImageItems = new ArrayList<>();
                    int size = listArg.size();

                    for (int i = 0; i < size; ++i) {
                        if (listArg.get(i) != null) {
                            String imageData = NoteRepository.getImageDataByImage(listArg.get(i));
                            if (TextUtils.isEmpty(imageData)) {
                                imageData = AppUtils.saveThumbnail(NoteEditFragment.this.mDoMoActivity, NoteEditFragment.this.screenWidth, listArg.get(i));
                            }

                            if (imageData != null) {
                                shareImageItems.add(NoteEditFragment.this.noteAdapter.createImageItem(null, 0L, listArg.get(i), imageData, NoteEditFragment.this.screenWidth));
                            }
                        }
                    }

                    // New items are appended to the adapter's own list, and message 12 refreshes
                    // the list and scrolls to the end.
                    NoteEditFragment.this.noteItems = NoteEditFragment.this.noteAdapter.getItems();
                    NoteEditFragment.this.noteItems.addAll(shareImageItems);
                    NoteEditFragment.this.mHandler.sendEmptyMessage(12);
                    break;
                }
                case 17:
                    if (!TextUtils.isEmpty(contentArg)) {
                        // Paths starting with "R" are exported from resources. Other files are
                        // copied, overwriting, into the temp folder under the same name, and a
                        // successful copy sends the item back to handleShareItem.
                        if (contentArg.startsWith("R")) {
                            exportDrawableToFile(1, contentArg);
                            break;
                        }

                        String tempPath = AppUtils.getTempFilePath(new File(contentArg).getName());
                        if (AppUtils.copyFile(contentArg, tempPath, true) && shareItem != null) {
                            shareItem.sharePath = tempPath;
                            handleShareItem(shareItem);
                        }
                    }
                    break;
                case 18: {
                    String tempPath = AppUtils.getTempFilePath(new File(contentArg).getName());
                    // The temp copy is made only if it does not exist yet; the file is then shared
                    // and the pending path cleared.
                    if (!new File(tempPath).exists()) {
                        AppUtils.copyFile(contentArg, tempPath, false);
                    }

                    AppUtils.shareFile(NoteEditFragment.this.mDoMoActivity, NoteEditFragment.this.mDoMoActivity.getString(R.string.share), NoteEditFragment.this.mDoMoActivity.getString(R.string.app_name), tempPath);
                    pendingSharePath = "";
                    break;
                }
                case 19:
                    if (!TextUtils.isEmpty(contentArg)) {
                        // Like task 17 for the photo viewer, except that a resource image is
                        // exported and shared directly (type 2), and an existing temp file is
                        // reused.
                        if (contentArg.startsWith("R")) {
                            exportDrawableToFile(2, contentArg);
                            break;
                        }

                        String tempPath = AppUtils.getTempFilePath(new File(contentArg).getName());
                        if (!new File(tempPath).exists()) {
                            AppUtils.copyFile(contentArg, tempPath, false);
                        }

                        AppUtils.shareImage(mActivity, mDoMoActivity.getString(R.string.share), mDoMoActivity.getString(R.string.app_name), tempPath);
                    }
                    break;
                case 21: {
                    // Builds image items the same way as task 12, but hands them over in the
                    // message so message 21 can insert them at the adapter's insert point.
                    NoteEditFragment.this.mHandler.sendEmptyMessage(20);
                    List<NoteRow> shareImageItems = new ArrayList<>();
                    int size = listArg.size();

                    for (int i = 0; i < size; ++i) {
                        if (listArg.get(i) != null) {
                            String imageData = NoteRepository.getImageDataByImage(listArg.get(i));
                            if (TextUtils.isEmpty(imageData)) {
                                imageData = AppUtils.saveThumbnail(NoteEditFragment.this.mDoMoActivity, NoteEditFragment.this.screenWidth, listArg.get(i));
                            }

                            if (imageData != null) {
                                shareImageItems.add(NoteEditFragment.this.noteAdapter.createImageItem(null, 0L, listArg.get(i), imageData, NoteEditFragment.this.screenWidth));
                            }
                        }
                    }

                    Message message = new Message();
                    message.obj = shareImageItems;
                    message.what = 21;
                    NoteEditFragment.this.mHandler.sendMessage(message);
                    break;
                }
                case 22: {
                    // Copies a voice file into the app's voice folder under a new "MyAudio" name
                    // with a timestamp, two random letters and the .amr extension; message 22 then
                    // inserts it.
                    String voiceFile = AppUtils.concat(AppUtils.getVoiceDir(NoteEditFragment.this.mDoMoActivity), "/",
                            AppUtils.concat("MyAudio", AppUtils.formatFileTimestamp(AppUtils.currentTimeSeconds()), AppUtils.randomLetters(2)), ".amr");
                    AppUtils.copyFile(contentArg, voiceFile, false);
                    NoteEditFragment.this.voicePath = voiceFile;
                    NoteEditFragment.this.mHandler.sendEmptyMessage(22);
                    break;
                }
                case 23: {
                    Message message = new Message();
                    message.what = 23;
                    Bundle bundle = new Bundle();
                    // MyApplication.sLogTag holds the image data path, and the matching image path
                    // is looked up from it before message 23 inserts the item.
                    bundle.putString("_image", NoteRepository.getImageByImageData(MyApplication.sLogTag));
                    bundle.putString("_imageData", MyApplication.sLogTag);
                    message.setData(bundle);
                    NoteEditFragment.this.mHandler.sendMessage(message);
                    break;
                }
                default:
                    break;
            }

        }
    }

}
