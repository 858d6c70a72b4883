package com.evrarel.notes.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.util.KeyboardUtils;
import com.evrarel.frame.log.Logger;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.NoteEditFragment;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.data.UndoSnapshot;
import com.evrarel.notes.data.VoiceRecord;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.ui.KeyWatcherEditText;
import com.evrarel.notes.ui.SelectionRecyclerView;
import com.evrarel.notes.ui.ToDoEdit;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context = null;
    /**
     * The row list, kept by reference from the constructor or setItems and returned as it is by
     * getItems. Adapter positions index straight into it, and edits, undo and the save thread all
     * change its rows in place.
     */
    private List<NoteRow> items;
    private List<String> selectedImagePaths = null;
    /**
     * Set to 1 by edits. saveIfDirty starts an update only when it is 1 or when the caller forces
     * one with what 1.
     */
    private int modified = 0;
    /**
     * Holds one of the EDIT_MODE_ constants. setEditable enables a row's EditText only in
     * EDIT_MODE_NONE, and focusPendingEdit acts only in that mode, so no row takes focus while a
     * selection is open (EDIT_MODE_ITEM).
     */
    private int editMode = 0;
    /**
     * Caret offset for the row being focused. MSG_FOCUS_SELECTION applies it and falls back to 0
     * when it exceeds the text length, so an offset of 9 on a 5-character row puts the caret at 0.
     */
    private int cursorOffset = 0;
    /**
     * Index of the row just created by onTextInput. NoteItemHolder.bindItem for that index stores
     * its EditText in pendingEditText and resets this to -1, so further typing can be written
     * straight into that EditText.
     */
    private int pendingFocusPosition = -1;
    private int searchMode = 0;
    private int searchPosition = -1;
    /**
     * Set to 1 by onTextInput. The next afterTextChanged of a text row then moves cursorOffset to
     * the end of that row's text and sets this back to 0.
     */
    private int pendingSelectEnd = 0;
    private String searchKeyword = null;
    private SelectionRecyclerView recyclerView;
    private NoteEditFragment host = null;
    /**
     * The EditText where the selection starts. saveSelection and the long-press runnable set it,
     * and clearSelection clears it.
     */
    public KeyWatcherEditText focusedEditText;
    private EditText pendingFocusEdit = null;
    private LayoutInflater inflater;
    /**
     * True after typing into an image or voice row's hidden EditText, or after pressing Enter
     * there. While it is true, showToolbar does nothing; MSG_FOCUS_SELECTION sets it back to false
     * once the focused row has its caret.
     */
    private boolean userTyping = false;
    /**
     * Time of the last onTextInput call in milliseconds. Inputs less than 1000 ms apart rewrite
     * the row created by the first input instead of adding another row.
     */
    private long lastInputTime;
    private EditText pendingEditText;
    public static AppUtils.CenteredImageSpan textSpan;
    private Drawable checkDrawable;
    private long noteId = 0L;
    private final Resources resources;
    private List<String> voicePaths;
    /**
     * Time of the last ACTION_DOWN on a voice layout. An ACTION_UP less than 600 ms after it
     * counts as a tap.
     */
    private long lastTouchTime = 0L;
    /**
     * Set by touches on a voice layout and cleared by the voice onClick. VoiceHolder.onTouch
     * returns it as its consumed result.
     */
    private boolean voiceTouched = false;
    /**
     * toolbarShown and toolbarPosition tell whether the row asking already shows its toolbar.
     * toolbarLayout is the view hideToolbar slides away, and the two buttons are the ones hidden
     * when the toolbar is shown.
     */
    private boolean toolbarShown = false;
    private int toolbarPosition = -1;
    private LinearLayout toolbarLayout = null;
    private ImageButton toolbarButtonOne = null;
    private ImageButton toolbarButtonTwo = null;
    /**
     * Row to focus on its next bind, or -1. focusPendingEdit consumes it, so a focus request fires
     * once; edits set it together with cursorOffset before notifying.
     */
    private int focusPosition = -1;
    /**
     * Pixels covered by the action bar plus the status bar, measured once in the constructor.
     * showToolbar keeps an image row's toolbar below this height on screen.
     */
    private int topOffset = 0;
    /**
     * Set by pauseUpdates and cleared by undo. While it is set, onTextInput ignores input.
     */
    private boolean paused = false;
    /**
     * Guard that lets only one save run at a time. saveNote sets it; persistNote clears it after
     * the worker has written, saveIfDirty clears it when there is nothing to write, and
     * resetSaving clears it on request.
     */
    private boolean saving = false;
    private boolean selectionActive = false;
    /**
     * Both set by onSelectAll. A holder whose row carries the matching selectionEdge computes the
     * start or end handle point during bind or layout, only while the recycler's point is still
     * (0, 0), and then clears its flag.
     */
    private boolean scrollToStartPending = false;
    private boolean scrollToEndPending = false;
    /**
     * Screen rectangles of the two selection handles, supplied through setStartBounds and
     * setEndBounds. onDragSelection moves the caret only when the drag point lies outside both.
     */
    private Rect startBounds = null;
    private Rect endBounds = null;
    /**
     * Snapshots of the whole list, oldest first and at most five. undo restores and removes the
     * last one.
     */
    private List<UndoSnapshot> undoStack;
    public VoiceClickListener voiceClickListener = null;
    public ImageClickListener imageClickListener = null;
    private float textSize;
    /**
     * While true, typing into the hidden EditTexts of image and voice rows is not turned into
     * rows, showToolbar does nothing and toggleTodo refuses to run. insertVoiceItem and toggleTodo
     * set it; MSG_RESET_FLAG and MSG_FOCUS_SELECTION clear it.
     */
    public boolean ignoreTextChange = false;
    protected boolean checkMode = false;


    /**
     * MSG_SAVE and MSG_UPDATE equal the what values of saveNoteToDb (1 inserts, 2 updates), so
     * persistNote sends its what unchanged as the message.
     */
    public final int MSG_SAVE = 1;
    public final int MSG_UPDATE = 2;
    private final int MSG_TAG_REFRESH = 3;
    private final int MSG_DELETE = 4;
    /**
     * Message sources: onTextInput posts MSG_FOCUS_PENDING, and focusPendingEdit and
     * MSG_FOCUS_PENDING post MSG_FOCUS_SELECTION. The long-press runnable posts
     * MSG_SELECT_LONG_PRESS, hideToolbar posts MSG_HIDE_TOOLBAR and insertVoiceItem posts
     * MSG_RESET_FLAG.
     */
    private final int MSG_FOCUS_PENDING = 5;
    private final int MSG_FOCUS_SELECTION = 6;
    private final int MSG_SELECT_LONG_PRESS = 7;
    private final int MSG_HIDE_TOOLBAR = 8;
    private final int MSG_RESET_FLAG = 9;

    // Values of editMode
    public final int EDIT_MODE_NONE = 0;
    public final int EDIT_MODE_DROP = 1;
    public final int EDIT_MODE_ITEM = 2;
    public final int EDIT_MODE_EXTRA = 3;

    /**
     * The handler is built without a Looper argument, so it runs on the looper of the thread that
     * creates the adapter. SaveTask threads send MSG_SAVE, MSG_UPDATE, MSG_TAG_REFRESH and
     * MSG_DELETE here, so toasts and broadcasts run on that thread rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A newly inserted note. Outside search, a create_note broadcast announces it; in
                // search mode, sendSearchRefresh(-1) sends the search refresh action with no
                // extras.
                case MSG_SAVE:
                    if (!host.isSearchMode()) {
                        context.sendBroadcast(createNoteIntent());
                    } else {
                        sendSearchRefresh(-1);
                    }

                    AppUtils.showToast(context, R.string.saved_string);
                    sendWidgetRefresh();
                    break;
                case MSG_UPDATE:
                    if (!host.isNewNote()) {
                        // isNoteLocked is the lock state now, compared with the state at load. If
                        // they differ, outside search a newly locked note sends mark 1 and a newly
                        // unlocked one sends mark 2 in update_note. In search, a newly locked note
                        // sends search code 1 and a newly unlocked one code 3. With no change, 0
                        // is sent either way.
                        boolean wasLocked = host.isNoteLocked();
                        boolean isLockedOnLoad = host.isLockedOnLoad();
                        if (!host.isSearchMode()) {
                            if (wasLocked != isLockedOnLoad) {
                                context.sendBroadcast(updateNoteIntent(!isLockedOnLoad ? 1 : 2));
                            } else {
                                context.sendBroadcast(updateNoteIntent(0));
                            }
                        } else if (wasLocked != isLockedOnLoad) {
                            sendSearchRefresh(isLockedOnLoad ? 3 : 1);
                        } else {
                            sendSearchRefresh(0);
                        }

                        AppUtils.showToast(context, R.string.saved_string);
                        sendWidgetRefresh();
                    } else {
                        handler.sendEmptyMessage(MSG_SAVE);
                    }
                    break;
                case MSG_TAG_REFRESH:
                    context.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
                    break;
                case MSG_DELETE:
                    if (!host.isSearchMode()) {
                        AppUtils.showToast(context, R.string.deleted_string);
                        context.sendBroadcast(new Intent("del_note"));
                    } else {
                        sendSearchRefresh(2);
                    }

                    sendWidgetRefresh();
                    break;
                // Sent by onTextInput 500 ms after the last character typed into an image or voice
                // row's hidden EditText, with that EditText as obj. The new text row becomes the
                // focus target and the hidden field is emptied; those holders ignore the empty
                // afterTextChanged this causes, so no further row is added.
                case MSG_FOCUS_PENDING:
                    pendingFocusEdit = pendingEditText;
                    handler.sendEmptyMessage(MSG_FOCUS_SELECTION);
                    if (msg.obj != null) ((TextView) msg.obj).setText("");
                    break;
                // Gives the pending EditText its caret and the keyboard, then lifts the typing and
                // text-change guards. It is reached 998 ms after a bind through focusPendingEdit,
                // and at once from MSG_FOCUS_PENDING.
                case MSG_FOCUS_SELECTION:
                    if (pendingFocusEdit != null) {
                        pendingFocusEdit.setEnabled(true);

                        if (pendingFocusEdit.getText().length() >= cursorOffset)
                            pendingFocusEdit.setSelection(cursorOffset);
                        else
                            pendingFocusEdit.setSelection(0);

                        focusEditText(context, pendingFocusEdit);
                        pendingFocusEdit = null;
                        userTyping = false;
                        ignoreTextChange = false;
                    }
                    break;
                // arg1 is the character offset under the long press, arg2 is the row and obj is
                // that row's EditText.
                case MSG_SELECT_LONG_PRESS:
                    handleLineEdit(false, (TextView) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_HIDE_TOOLBAR:
                    // Posted by hideToolbar 200 ms later, the same length as its slide-out
                    // animation, with the toolbar it hides as obj. The view is therefore hidden
                    // and the toolbar state dropped only after it has moved off; the state stays
                    // when another row's toolbar was shown meanwhile.
                    ((View) msg.obj).setVisibility(View.GONE);
                    if (msg.obj != toolbarLayout) break;

                    toolbarShown = false;
                    toolbarLayout = null;
                    toolbarButtonOne = null;
                    toolbarButtonTwo = null;
                    toolbarPosition = -1;
                    break;
                case MSG_RESET_FLAG:
                    ignoreTextChange = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebinds the row at position and the rows from start onward.
     */
    private void refreshItems(int position, int start) {
        notifyItemChanged(position);
        notifyItemRangeChanged(start, items.size() - start);
    }

    /**
     * Starts an item selection. With selectAll false this is a long press at character offset
     * in row; with selectAll true every row is selected. A negative offset or a row of -1
     * returns without change.
     */
    private void handleLineEdit(boolean selectAll, TextView textView, int offset, int row) {
        if (offset < 0 || row == -1) return;
        selectionActive = true;
        editMode = EDIT_MODE_ITEM;
        String all = textView.getText().toString();
        int total = textView.getText().toString().length();

        int[] location = new int[]{0, 0};
        textView.getLocationInWindow(location);

        Layout layout = textView.getLayout();
        int line = layout.getLineForOffset(offset);
        float bottom = layout.getLineBottom(line);
        // A press past the last character, in an empty row or on a newline does not start a
        // selection. The row is queued for focus with the caret at the end of its text, and
        // selection mode is turned back off; for example, a press at offset 5 of "hello" lands
        // here.
        if (!selectAll
            && (offset + 1 > total || textView.getText().length() == 0)) {
            focusPosition = row;
            cursorOffset = textView.getText().length();
            selectionActive = false;
            editMode = EDIT_MODE_NONE;
        } else if (!selectAll && (offset + 1) <= all.length() && "\n".equals(all.substring(offset, offset + 1))) {
            focusPosition = row;
            cursorOffset = textView.getText().length();
            selectionActive = false;
            editMode = EDIT_MODE_NONE;
        } else {
            int selectionStart;
            int selectionEnd;
            // Starting a selection ends an active search first.
            if (host.getSearchMode() == 1) host.exitSearch(false);
            if (selectAll) {
                if (offset >= all.length()) {
                    offset = all.length() - 1;
                }
                int j = 0;
                for (int size = items.size(); j < size; j++) {
                    NoteRow item = items.get(j);
                    item.selected = true;
                    if (item.type == 0 || item.type == 2) {
                        item.selection.set(0, item.content.length());
                    }
                }
                if (items.size() > 1) {
                    selectionStart = 0;
                    int size = items.size();
                    while (true) {
                        if (selectionStart >= size) {
                            selectionStart = 0;
                            break;
                        }
                        NoteRow item = items.get(selectionStart);
                        if (item.type == 1 || item.type == 3 || item.type == 2) {
                            item.selectionEdge = 1;
                            break;
                        }
                        if (item.type == 0 && !TextUtils.isEmpty(AppUtils.stripWhitespace(item.content))) {
                            item.selectionEdge = 1;
                            break;
                        }
                        selectionStart++;
                    }
                    selectionEnd = 0;
                    for (int out = items.size() - 1; out >= 0; out--) {
                        NoteRow item = items.get(out);
                        if (item.type == 1 || item.type == 3 || item.type == 2) {
                            item.selectionEdge = 2;
                            selectionEnd = out;
                            break;
                        }
                        if (item.type == 0 && !TextUtils.isEmpty(AppUtils.stripWhitespace(item.content))) {
                            item.selectionEdge = 2;
                            selectionEnd = out;
                            break;
                        }
                    }
                } else {
                    // A one-row note carries both edges as selectionEdge 3.
                    items.get(0).selectionEdge = 3;
                    selectionEnd = 0;
                    selectionStart = 0;
                }
                // The pressed EditText is disabled and unfocused while the selection is shown. The
                // full rebind in clearSelection enables it again through setEditable.
                textView.setEnabled(false);
                textView.clearFocus();
                recyclerView.setSelectionRange(selectionStart, selectionEnd);
            }
            if (!selectAll && textView.getText().length() != 0) {
                textView.setEnabled(false);
                textView.clearFocus();
                // Starts a one-character selection at the press. The handles sit at the left and
                // right edges of that character, with x in window coordinates, both at the bottom
                // of its line.
                float left = layout.getPrimaryHorizontal(offset) + location[0];
                float right = layout.getPrimaryHorizontal(offset + 1) + location[0];
                ((KeyWatcherEditText) textView).highlightRange(offset, offset + 1);
                recyclerView.startSelection(row, left, bottom, right, bottom);
            }
            host.setEditActivityState(true);
            host.refreshOptionsMenu();
            host.enterSelectMode();
            // The pressed character's range is stored on its row so a rebind draws the highlight
            // again; an empty row stores (0, 0).
            if (!selectAll) {
                if (all.length() > 0) {
                    items.get(row).selection.set(offset, offset + 1);
                } else {
                    items.get(row).selection.set(0, 0);
                }
            }
            if (textView.getText().length() == 0) host.showEmptyHint();
            // A single press rebinds only the other rows, leaving the pressed EditText with the
            // highlight it already shows; select-all rebinds every row.
            if (!selectAll) {
                notifyItemRangeChanged(0, row);
                notifyItemRangeChanged(row + 1, items.size());
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Each holder calls this from its bind. It acts only outside selection and drop modes and only
     * for the row in focusPosition. Clearing focusPosition first keeps later binds of that row
     * from queuing it again; MSG_FOCUS_SELECTION then applies cursorOffset 998 ms later.
     */
    private void focusPendingEdit(int position, EditText editText) {
        if (editMode != EDIT_MODE_NONE || focusPosition == -1 || position != focusPosition)
            return;
        focusPosition = -1;
        pendingFocusEdit = editText;
        handler.sendEmptyMessageDelayed(MSG_FOCUS_SELECTION, 998L);
    }

    /**
     * Builds the broadcast for a new note. The "<LOCK_MARK" extra is a boolean here but an int in
     * updateNoteIntent, so receivers must read it by the action's type.
     */
    public Intent createNoteIntent() {
        Intent intent = new Intent("create_note");
        intent.putExtra("_tag", host.getTagId());
        intent.putExtra("_id", noteId);
        intent.putExtra("<LOCK_MARK", host.isNoteLocked());
        return intent;
    }

    /**
     * mark values 1 and 2 pass through unchanged; any other value is sent as 0.
     */
    public Intent updateNoteIntent(int mark) {
        Intent intent = new Intent("update_note");
        intent.putExtra("_tag", host.getTagId());
        intent.putExtra("_id", noteId);
        if (mark == 1) intent.putExtra("<LOCK_MARK", 1);
        else if (mark == 2)
            intent.putExtra("<LOCK_MARK", 2);
        else intent.putExtra("<LOCK_MARK", 0);
        return intent;
    }

    /**
     * Lays out an image row and returns its size. It shows item.content when that file exists or
     * the content starts with "R", a resource-style reference. Otherwise it shows item.path and
     * has ThumbnailTask rebuild the thumbnail into item.content; when neither file exists, the
     * image_null drawable is shown. The size comes from AppUtils.calcImageSize on the first bind
     * and from the item afterwards, since it is written back. The wrapper and click view get the
     * same height and half the edit_height width. A null content returns (0, 0) and leaves the
     * views as they are.
     */
    public Point setImageSize(boolean imageSized, CacheImageView cacheImageView, RelativeLayout layout, View view, View backgroundImageView, NoteRow item) {
        Point point = new Point();
        String pic = item.content;
        if (pic != null) {
            if (!AppUtils.fileExists(pic) && !pic.startsWith("R")) {
                pic = item.path;
                if (!AppUtils.fileExists(pic)) {
                    pic = "image_null";
                } else {
                    new Thread(new ThumbnailTask(item, pic)).start();
                }
            }

            int w;
            int h;
            // imageSized is true when the item already has a height from an earlier bind.
            if (!imageSized) {
                Map<String, Integer> map = AppUtils.calcImageSize(context, pic);
                w = map.get("_width");
                h = map.get("_height");
            } else {
                w = item.width;
                h = item.height;
            }
            ViewGroup.LayoutParams params = cacheImageView.getLayoutParams();
            ViewGroup.LayoutParams relativeLayoutParams = layout.getLayoutParams();
            ViewGroup.LayoutParams clickViewParams = view.getLayoutParams();
            int half = resources.getDimensionPixelSize(R.dimen.edit_height) / 2;
            params.height = h;
            params.width = w;
            relativeLayoutParams.height = h;
            relativeLayoutParams.width = half;
            clickViewParams.height = h;
            clickViewParams.width = half;
            cacheImageView.setLayoutParams(params);
            backgroundImageView.setLayoutParams(params);
            layout.setLayoutParams(relativeLayoutParams);
            view.setLayoutParams(clickViewParams);
            item.width = w;
            item.height = h;
            if ("image_null".equals(pic)) {
                cacheImageView.setImageResource(R.drawable.image_null);
            } else {
                cacheImageView.setImage(pic);
            }
            point.set(params.width, params.height);
        }
        return point;
    }

    /**
     * Finds the row view that holds the focused view. bindItem tags each row root with its Integer
     * position, so the search goes up one parent, and one more when that parent has no tag. It
     * returns null when nothing has focus; context must be an Activity.
     */
    public View findFocusedRow(Context context) {
        View focused = ((Activity) context).getCurrentFocus();
        if (focused != null) focused = (View) focused.getParent();
        if (focused != null && focused.getTag() == null) {
            focused = (View) focused.getParent();
        }
        return focused;
    }

    /**
     * Returns null when the row at position has no bound holder, such as a row scrolled off
     * screen.
     */
    public EditText findEditTextAt(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        return holder != null ? (EditText) holder.itemView.findViewById(R.id.addEditText) : null;
    }

    /**
     * Each make...Item and createImageItem method reuses the item it is given or creates one, and
     * sets only the fields it names. A reused row therefore keeps its id and its other fields.
     */
    public NoteRow createImageItem(NoteRow item, long id, String path, String cachePath, int layoutWidth) {
        if (item == null) {
            item = new NoteRow();
        }
        item.id = id;
        item.type = 1;
        item.path = path;
        item.content = cachePath;
        item.width = layoutWidth;
        return item;
    }

    public NoteRow makeTextItem(NoteRow item, String text) {
        if (item == null) {
            item = new NoteRow();
        }
        item.type = 0;
        item.content = text;
        item.checked = false;
        return item;
    }

    public NoteRow makeTodoItem(NoteRow item, String text, boolean check) {
        if (item == null) {
            item = new NoteRow();
        }
        item.type = 2;
        item.checked = check;
        item.content = text;
        return item;
    }

    /**
     * Starts at most one save at a time. A note with id <= 0 is inserted; otherwise it is updated
     * only if dirty. When the update is skipped no thread starts, and saving is cleared at once.
     */
    public void saveNote(int what, int isLock, List<TagItem> tagItems, boolean isCreate) {
        // A call made while saving is set is dropped, not queued.
        if (!saving) {
            ArrayList<String> tagIds = collectNoteTagIds(tagItems);
            saving = true;
            if (noteId <= 0) {
                saveInBackground(isLock, tagIds, isCreate);
            } else {
                saveIfDirty(what, isLock, tagIds, isCreate);
            }
        }
    }

    /**
     * Enables the EditText only in EDIT_MODE_NONE; any selection or drop mode disables it.
     */
    public void setEditable(int editState, EditText editText) {
        if (editText != null) {
            editText.setEnabled(editState == EDIT_MODE_NONE);

        }
    }

    /**
     * Shows itemText with every case-insensitive match of searchText on a yellow background. The
     * keyword is escaped, so characters such as "." match literally. Matching runs on a
     * lower-cased copy, and the spans go on the original text at the same indices: "Buy milk,
     * MILK" searched for "milk" marks 4-8 and 10-14. Type 1 puts the checkbox span back over the
     * marker. Empty itemText is set unchanged.
     */
    public void highlightSearch(int type, EditText editText, String searchText, String itemText) {
        if (!TextUtils.isEmpty(itemText)) {
            searchText = AppUtils.escapeRegex(searchText).toLowerCase();
            String text = itemText.toLowerCase();
            Pattern pattern = Pattern.compile(searchText);
            Matcher matcher = pattern.matcher(text);
            SpannableStringBuilder ssb = new SpannableStringBuilder(itemText);
            if (type == 1) {
                ssb.setSpan(textSpan, 0, "<TODO_MARK ".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                ssb.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            editText.setText(ssb);
        } else {
            editText.setText(itemText);
        }
    }

    /**
     * Replaces an image or voice row with an empty text row at the same index; the delete toolbar
     * button calls it. The undo snapshot is taken before the change, and the row takes focus when
     * rebound.
     */
    public void convertToText(int position, NoteRow item) {
        pushUndo(position);
        makeTextItem(item, "");
        focusPosition = position;
        notifyItemChanged(focusPosition);
        modified = 1;
        host.markSaveRequired();
    }

    public void setRecoverFlag(int recover, String id) {
        if (1 == recover) {
            ContentValues recoverValues = new ContentValues();
            recoverValues.put("_recover", 1);
            DatabaseHelper.getDatabase().update("ToDo", recoverValues, "_id = ?", new String[]{id});
        } else {
            ContentValues values = new ContentValues();
            values.put("_recover", 0);
            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?", new String[]{id});
        }
    }

    /**
     * Runs on a SaveTask thread. The result reaches the handler only when the host's finish flag
     * is 1. Saved rows send what as MSG_SAVE or MSG_UPDATE, and a note with nothing to store goes
     * to deleteNote. saving is cleared last in every case, so no new save starts while this one
     * writes.
     */
    public void persistNote(int what, List<String> tagIds, boolean isCreate) {
        boolean isSaved = saveNoteToDb(what, items, tagIds, lockMarkValue(), isCreate);
        if (host.getFinishFlag() == 1) {
            if (isSaved) {
                handler.sendEmptyMessage(what);
            } else {
                deleteNote(what);
            }
        }
        saving = false;
    }

    /**
     * Pastes the clipboard rows at a row's caret; a negative position means the selection's first
     * row. The undo snapshot and the caret (selection.x) are both taken before
     * deleteSelectionRange removes any selected range.
     */
    public void pasteContent(int position, Map<String, Object> map) {
        if (position < 0) {
            position = recyclerView.getSelectionPositionStart();
        }
        pushUndo(position);
        NoteRow item = items.get(position);
        int cursor = item.selection.x;
        deleteSelectionRange();
        cursorOffset = 0;
        modified = 1;

        // The pasted rows are the results of NoteRow.copyItem rather than the sNotes objects
        // themselves, and sNotes itself stays as it is for later pastes.
        List<NoteRow> copies = new ArrayList<>();
        int i = 0;
        for (int size = MyApplication.sNotes.size(); i < size; i++) {
            copies.add(NoteRow.copyItem(MyApplication.sNotes.get(i)));
        }
        if (!clipboardHasOnlyText()) {  // Paste item
            // With the caret at 0, the rows go before this row, or after it when it is an image or
            // voice row. On the last row, or with position -1, they are appended. focusPosition is
            // cleared afterwards, so no row takes focus after rows are pasted.
            if (cursor == 0) {
                if (position != -1 && position != items.size() - 1) {
                    int type = items.get(position).type;
                    if (type == 1 || type == 3)
                        position++;
                    items.addAll(position, copies);
                    focusPosition = position;
                } else {
                    items.addAll(copies);
                    focusPosition = items.size() - 1;
                }
            } else if (item.type == 0) {
                String source = item.content;
                if ((cursor - 1) >= 0 && cursor <= source.length()
                    && source.substring(cursor - 1, cursor).contains("\n")) {
                    makeTextItem(items.get(position), source.substring(0, cursor - 1));
                } else {
                    makeTextItem(items.get(position), source.substring(0, cursor));
                }
                focusPosition = position + 1;
                items.addAll(position + 1, copies);
                int end = source.length();
                if ((cursor + 1) < end && "\n".equals(source.substring(cursor, cursor + 1))) {
                    items.add(focusPosition + copies.size(), makeTextItem(null, source.substring(cursor + 1, end)));
                } else {
                    items.add(focusPosition + copies.size(), makeTextItem(null, source.substring(cursor, end)));
                }
            } else if (item.type == 2) {
                String source = item.content;
                makeTodoItem(item, source.substring(0, cursor > source.length() ? source.length() : cursor), item.checked);
                if (item.id != 0 && "<TODO_MARK ".equals(item.content)) item.id = 0;
                focusPosition = position + 1;
                items.addAll(focusPosition, copies);
                int end = source.length();
                items.add(focusPosition + copies.size(), makeTextItem(null, source.substring(cursor > source.length() ? source.length() : cursor, end)));
            }
            focusPosition = -1;
            notifyDataSetChanged();
        } else {    // Paste text
            // Plain text. The newline that ends _content (added by buildContentMap and
            // commitContent) is dropped before pasting.
            String content = (String) map.get("_content");
            if (!TextUtils.isEmpty(content)) {
                String pasteString = content.substring(0, content.length() - 1);
                String source = item.content;
                // Text goes into the row at the caret, and cursorOffset ends just after it:
                // pasting "XY" into "hello" at caret 2 gives "heXYllo" with the caret at 4. A
                // caret past the end leaves the text unchanged but still refocuses the row. On an
                // image or voice row, the text becomes a new text row after it.
                if (item.type == 0 || item.type == 2) {
                    if (cursor == 0) {
                        item.content = AppUtils.concat(pasteString, source);
                        cursorOffset = pasteString.length();
                    } else if (cursor <= source.length()) {
                        cursorOffset = pasteString.length() + cursor;
                        item.content = AppUtils.concat(source.substring(0, cursor), pasteString, source.substring(cursor, source.length()));
                    }
                    focusPosition = position;
                    notifyItemChanged(focusPosition);
                } else {
                    items.add(position + 1, makeTextItem(null, pasteString));
                    focusPosition = position + 1;
                    cursorOffset = pasteString.length();
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    /**
     * Enables editText, makes it focusable, focuses it and shows the soft keyboard; a null
     * editText is ignored.
     */
    public void focusEditText(Context context, EditText editText) {
        if (editText != null) {
            editText.setEnabled(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            Logger.debug("!!>>>>>>", "openSoftInputMethod");
            KeyboardUtils.showKeyboard(context, editText);
        }
    }

    public void setStartBounds(Rect startBounds) {
        this.startBounds = startBounds;
    }

    /**
     * The hidden EditText of an image or voice row calls this as the user types beside the image
     * or voice. Text made only of newlines is ignored after its undo snapshot. The first input, or
     * one more than 1000 ms after the last, inserts a text row below, with newlines turned into
     * spaces and the caret at its end. Quicker input rewrites that row with everything typed so
     * far. Each call restarts the 500 ms MSG_FOCUS_PENDING timer, which moves focus to the new
     * row.
     */
    public void onTextInput(EditText editText, String s, int position) {
        AppUtils.refreshFocus(editText);
        if (!paused) {
            pushUndo(position);
            if (!TextUtils.isEmpty(AppUtils.removeNewlines(s))) {
                pendingSelectEnd = 1;
                handler.removeMessages(MSG_FOCUS_PENDING);
                pendingFocusPosition = position + 1;
                long time = System.currentTimeMillis();
                if (time - lastInputTime > 1000) {
                    lastInputTime = time;

                    items.add(pendingFocusPosition, makeTextItem(null, AppUtils.replaceNewlinesWithSpace(s)));
                    cursorOffset = (AppUtils.replaceNewlinesWithSpace(s)).length();
                    refreshItems(pendingFocusPosition, pendingFocusPosition);
                    recyclerView.scrollToPosition(pendingFocusPosition);
                    modified = 1;
                } else {
                    lastInputTime = time;
                    makeTextItem(items.get(pendingFocusPosition), s);
                    // Once the new row has been bound, pendingEditText holds its EditText and
                    // receives the text directly; otherwise the row is rebound.
                    if (pendingEditText != null) {
                        pendingEditText.setText(s);
                    } else {
                        notifyItemChanged(pendingFocusPosition);
                    }
                    recyclerView.scrollToPosition(pendingFocusPosition);
                }
                handler.sendMessageDelayed(handler.obtainMessage(MSG_FOCUS_PENDING, pendingFocusPosition, 0, editText), 500L);
            }
        }
    }

    /**
     * Slides a row's toolbar in after hiding any other. It does nothing while the user is typing
     * or text changes are ignored. The buttons passed as imgLeft and imgRight are hidden: the
     * Delete key passes share and copy so only delete shows, while a long press makes them visible
     * and passes null.
     */
    public void showToolbar(LinearLayout layout, View anchorView, ImageButton imgLeft, ImageButton imgRight, int itemType, int position, int imageY) {
        if (!userTyping && !ignoreTextChange) {
            hideToolbar();
            toolbarPosition = position;
            toolbarShown = true;
            toolbarLayout = layout;
            toolbarButtonOne = imgLeft;
            toolbarButtonTwo = imgRight;
            if (toolbarButtonOne != null) toolbarButtonOne.setVisibility(View.GONE);
            if (toolbarButtonTwo != null) toolbarButtonTwo.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            toolbarLayout.getLocationOnScreen(location);

            // Only image rows (itemType 1) are positioned vertically. imageY is the image's y on
            // screen.
            if (itemType == 1) {
                // The image top is above the screen. The toolbar goes |imageY| + topOffset down the
                // row if it still fits in the image; otherwise the list scrolls by the excess plus
                // fab_elevation. With a row 800 high, a toolbar 100 high and topOffset 150,
                // scrollAllow is 550. imageY -300 puts it at 450; imageY -700 scrolls 150 plus the
                // elevation and puts it at 700.
                if (imageY < 0) {
                    int scrollAllow = anchorView.getHeight() - (toolbarLayout.getHeight() + topOffset);
                    if (Math.abs(imageY) <= scrollAllow)
                        toolbarLayout.setY(Math.abs(imageY) + topOffset);
                    else {
                        recyclerView.scrollBy(0, -(Math.abs(imageY) - scrollAllow + (int) context.getResources().getDimension(R.dimen.fab_elevation)));
                        toolbarLayout.setY(scrollAllow + topOffset);
                    }
                } else if (imageY > 0 && imageY < topOffset) {
                    toolbarLayout.setY(topOffset - Math.abs(imageY));
                } else {
                    // canScroll is the screen height less classify_h and the toolbar's height.
                    // When imageY exceeds it, the list scrolls up by the difference; either way
                    // the toolbar is placed at the anchor's y.
                    int canScroll = AppUtils.getScreenHeight(context) - (int) context.getResources().getDimension(R.dimen.classify_h) - toolbarLayout.getHeight();

                    if (canScroll >= Math.abs(imageY)) {
                        toolbarLayout.setY(anchorView.getY());
                    } else {
                        recyclerView.scrollBy(0, Math.abs(imageY) - canScroll);
                        toolbarLayout.setY(anchorView.getY());
                    }
                }
            }
            // Brings the toolbar in by animating translationX to 0 over 200 ms; hideToolbar
            // animates it back out by its own width.
            ViewCompat.animate(toolbarLayout).translationX(0f).setDuration(200L).start();
        }
    }


    public void setVoiceClickListener(VoiceClickListener listener) {
        voiceClickListener = listener;
    }

    public void setImageClickListener(ImageClickListener listener) {
        imageClickListener = listener;
    }


    /**
     * Appends a text row with the given text and queues it for focus.
     */
    public void appendTextItem(String text) {
        hideToolbar();
        NoteRow item = new NoteRow();
        item.type = 0;
        item.content = text;
        items.add(item);
        focusPosition = items.size() - 1;
        notifyItemInserted(focusPosition);
    }

    /**
     * Replaces the list reference; positions held in focusPosition or toolbarPosition are not
     * adjusted.
     */
    public void setItems(List<NoteRow> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCheckMode(boolean check) {
        checkMode = check;
        notifyDataSetChanged();
    }

    public boolean saveNoteToDb(int what, List<NoteRow> items, List<String> tagIds, int isLock, boolean isCreate) {
        String content = "";
        String infoContent = "";
        String todoContent = "";
        String img = "";
        String audio = "";
        String text = "";
        List<String> imageList = new ArrayList<>();
        List<String> voiceList = new ArrayList<>();
        List<String> todoList = new ArrayList<>();
        int imgFlag = 0;
        int audioFlag = 0;
        int mark = "<TODO_MARK ".length();
        long date = AppUtils.currentTimeSeconds();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            NoteRow item = items.get(i);
            int type = item.type;
            String itemContent = item.content;
            if (type == 0) {
                infoContent = NoteRepository.appendLine(infoContent, itemContent);
                content = NoteRepository.wrapTaggedContent(0, content, itemContent);
                text = AppUtils.concat(text, itemContent);
            } else if (2 == type) {
                if (mark < AppUtils.stripWhitespace(itemContent).length() + 1 && !"<TODO_MARK ".equals(itemContent)) {
                    String todoText = itemContent.substring(mark, itemContent.length()).trim();
                    if (!TextUtils.isEmpty(todoText.trim())) {
                        infoContent = NoteRepository.appendLine(infoContent, todoText);
                        if (item.id == 0) {
                            item.id = NoteRepository.insertTodoNow(todoText, item.checked ? 1 : 0);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("_todo_content", todoText);
                            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?", new String[]{String.valueOf(item.id)});
                        }
                        todoList.add(String.valueOf(item.id));
                        content = NoteRepository.wrapTaggedContent(1, content, String.valueOf(item.id));
                        text = AppUtils.concat(text, itemContent);
                        todoContent = todoText;
                    } else if (item.id > 0) {
                        NoteRepository.updateTodoState(item.id, 1);
                    }
                }
            } else if (3 == type) {
                // audio holds the first voice path until a voice of type 2 appears, which replaces
                // it; audioFlag then stops later type-1 voices from replacing it. For voices [A
                // type 1, B type 2, C type 1], audio is B.
                if (!TextUtils.isEmpty(AppUtils.stripWhitespace(itemContent))) {
                    VoiceRecord record = new VoiceRecord();
                    if (audioFlag == 0) {
                        audio = itemContent;
                    }
                    if (NoteRepository.getVoiceType(itemContent) == 2) {
                        audioFlag = 1;
                        record.voiceType = 2;
                        audio = itemContent;
                    } else {
                        record.voiceType = 1;
                    }
                    record.path = itemContent;
                    String voiceId = String.valueOf(item.id);
                    // Only unsaved voices (id 0) get a record, whose id the item keeps; existing
                    // ones reuse their id.
                    if (item.id == 0) {
                        record.date = System.currentTimeMillis();
                        item.id = NoteRepository.insertVoice(0L, record);
                        voiceId = String.valueOf(item.id);
                    }
                    voiceList.add(voiceId);
                    content = NoteRepository.wrapTaggedContent(2, content, voiceId);
                    text = AppUtils.concat(text, itemContent);
                }
            } else if (1 == type && !TextUtils.isEmpty(AppUtils.stripWhitespace(itemContent))) {
                // img is the first image path. An image with no id is inserted into the Image
                // table, with the bitmap read under inJustDecodeBounds so only its size is
                // decoded. Contents starting with "R" are looked up as drawable resources by the
                // name that follows a fixed-length prefix.
                if (imgFlag == 0) {
                    imgFlag = 1;
                    img = itemContent;
                }
                if (item.id == 0) {
                    if (itemContent.startsWith("R")) {
                        int resId = context.getResources().getIdentifier(itemContent.substring(11, itemContent.length()), "drawable", context.getPackageName());
                        BitmapFactory.decodeResource(context.getResources(), resId, options);
                    } else {
                        BitmapFactory.decodeFile(item.content, options);
                    }
                    ContentValues imageValues = NoteRepository.buildImageValuesWithData(options, item.path, item.content, "", 0L);
                    item.id = DatabaseHelper.getDatabase().insert("Image", null, imageValues);
                }
                content = NoteRepository.wrapTaggedContent(3, content, String.valueOf(item.id));
                imageList.add(String.valueOf(item.id));
                text = AppUtils.concat(text, itemContent);
            }
        }
        // Returns false when there are no typed entries, or when the combined row text is only
        // whitespace; persistNote then calls deleteNote.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(AppUtils.stripWhitespace(text))) {
            return false;
        }
        long id;
        // A new note gets a random UUID in _random_id.
        if (what == 1) {
            ContentValues values = NoteRepository.buildNoteValues(1, content, date, isLock, infoContent, todoContent, img, audio, todoList, tagIds);
            values.put("_random_id", UUID.randomUUID().toString());
            id = DatabaseHelper.getDatabase().insert("Note", null, values);
            noteId = id;
        } else {
            ContentValues values = NoteRepository.buildNoteValues(2, content, date, isLock, infoContent, todoContent, img, audio, todoList, tagIds);
            DatabaseHelper.getDatabase().update("Note", values, "_id = ?", new String[]{String.valueOf(noteId)});
            id = noteId;
        }
        NoteRepository.syncTodos(id, todoList, isCreate);
        NoteRepository.updateImages(id, imageList, isCreate);
        NoteRepository.syncVoices(id, voiceList, isCreate);
        host.setNoteId((int) id);
        return true;
    }

    /**
     * duration is the audio file's length, formatted for the row's time label.
     */
    public NoteRow makeVoiceItem(NoteRow item, String pathToFile) {
        if (item == null) {
            item = new NoteRow();
        }
        item.type = 3;
        item.content = pathToFile;
        item.duration = AppUtils.formatDuration(AppUtils.getAudioDuration(pathToFile));
        return item;
    }

    public void sendWidgetRefresh() {
        context.sendBroadcast(new Intent("com.evrarel.notes.widget.action.APPWIDGET_REFRESH"));
    }

    /**
     * what codes: 0 means unlocked, 1 locked, 2 deleted, and 3 unlocked with the "shearch" extra.
     * Any other value, such as the -1 from MSG_SAVE, sends the action with no extras.
     */
    public void sendSearchRefresh(int what) {
        Intent intent = new Intent("com.evrarel.notes.activity.search.refresh");
        if (what == 0) {
            intent.putExtra("<LOCK_MARK", false);
        } else if (what == 1) {
            intent.putExtra("<LOCK_MARK", true);
        } else if (what == 2) {
            intent.putExtra("del", true);
        } else if (what == 3) {
            intent.putExtra("<LOCK_MARK", false);
            intent.putExtra("shearch", true);
        }

        context.sendBroadcast(intent);
    }

    /**
     * Starts an update thread when the rows have changed or what is 1; otherwise it releases the
     * saving guard at once.
     */
    public void saveIfDirty(int what, int isLock, List<String> tagIds, boolean isCreate) {
        if (modified == 1 || what == 1) {
            new Thread(new SaveTask(2, tagIds, isCreate)).start();
        } else {
            saving = false;
        }
    }

    /**
     * Inserts the note on a new thread; persistNote reads the lock state itself through
     * lockMarkValue.
     */
    public void saveInBackground(int isLock, List<String> tagIds, boolean isCreate) {
        new Thread(new SaveTask(1, tagIds, isCreate)).start();
    }

    /**
     * Receives every voice path in the note, in row order, and the index of the one tapped.
     */
    public interface VoiceClickListener {
        void onVoiceClick(List<String> voicePath, int position);
    }

    /**
     * Receives the tapped view, its index among the note's images and all image paths in row
     * order.
     */
    public interface ImageClickListener {
        void onImageClick(View view, int position, List<String> imagePath);
    }

    /**
     * Rebuilds an image thumbnail on its own thread, sized to the screen width, and stores the new
     * path in item.content. The row shows that path only when it is bound again.
     */
    class ThumbnailTask implements Runnable {
        NoteRow item;
        String path;

        public ThumbnailTask(NoteRow item, String path) {
            this.item = item;
            this.path = path;
        }

        @Override
        public void run() {
            int width = AppUtils.getScreenWidth(context);
            item.content = AppUtils.saveThumbnail(context, width, path);
        }
    }

    /**
     * Save worker: action 1 calls persistNote to insert, action 2 to update, and any other value
     * does nothing.
     */
    class SaveTask implements Runnable {
        int action;
        List<String> tagIds;
        boolean isCreate;

        public SaveTask(int action, List<String> tagIds, boolean isCreate) {
            this.tagIds = tagIds;
            this.action = action;
            this.isCreate = isCreate;
        }

        @Override
        public void run() {
            switch (action) {
                case 1:
                    persistNote(1, tagIds, isCreate);
                    break;
                case 2:
                    persistNote(2, tagIds, isCreate);
                    break;
                default:
                    break;
            }
        }
    }

    public void setEndBounds(Rect endBounds) {
        this.endBounds = endBounds;
    }

    public void insertVoiceItem(String path) {
        ignoreTextChange = true;
        hideToolbar();
        cursorOffset = 0;
        View focusedRow = findFocusedRow(context);
        modified = 1;
        int insertPosition = 0;
        int position;
        EditText editText;
        int itemType;
        if (focusedRow != null && focusedRow.getTag() != null) {
            position = (Integer) focusedRow.getTag();
            if (position > items.size() - 1) return;
            if (items.get(position).type == 0) {
                editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                insertPosition = editText.getSelectionStart();
                itemType = 0;
            } else if (2 == items.get(position).type) {
                editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                modified = 1;
                insertPosition = editText.getSelectionStart();
                itemType = -1;
            } else {
                itemType = -1;
                editText = null;
            }
        } else {
            position = -1;
            itemType = -1;
            editText = null;
        }

        pushUndo(insertPosition);
        // At offset 0 with no focused row, or on the last row, a voice row and an empty text row
        // are appended and the voice row takes focus. Otherwise the voice row goes before the
        // focused row, or after it when that row is an image or voice row.
        if (insertPosition == 0) {
            cursorOffset = 0;
            if (position == -1 || position == items.size() - 1) {
                items.add(makeVoiceItem(null, path));
                items.add(makeTextItem(null, ""));
                focusPosition = items.size() - 2;
                notifyItemRangeInserted(focusPosition, 2);
            } else {
                int type = items.get(position).type;
                if (type == 1 || type == 3)
                    position++;
                items.add(position, makeVoiceItem(null, path));
                focusPosition = position;
                notifyItemInserted(position);
            }
            recyclerView.scrollToPosition(focusPosition);
        } else {
            // Inside a text row, the text is split at the caret around the voice row and a newline
            // on either side is dropped: "ab\ncd" at offset 2 or 3 gives "ab", the voice row, then
            // "cd".
            if (0 == itemType) {
                String currentText = editText.getText().toString();
                if (currentText.substring(insertPosition - 1, insertPosition).contains("\n")) {
                    makeTextItem(items.get(position), currentText.substring(0, insertPosition - 1));
                } else {
                    makeTextItem(items.get(position), currentText.substring(0, insertPosition));
                }
                focusPosition = position + 1;
                items.add(focusPosition, makeVoiceItem(null, path));
                int end = currentText.length();
                if ((insertPosition + 1) < end && "\n".equals(currentText.substring(insertPosition, insertPosition + 1))) {
                    items.add(focusPosition + 1, makeTextItem(null, currentText.substring(insertPosition + 1, end)));
                } else {
                    items.add(focusPosition + 1, makeTextItem(null, currentText.substring(insertPosition, end)));
                }
                cursorOffset = 0;
                AppUtils.refreshFocus(editText);
                notifyItemRangeInserted(focusPosition, 2);
                notifyItemRangeChanged(position, 3);
            } else {
                String currentText = editText.getText().toString();
                NoteRow item = items.get(position);
                makeTodoItem(item, currentText.substring(0, insertPosition), item.checked);
                if (item.id != 0 && "<TODO_MARK ".equals(item.content)) item.id = 0;
                focusPosition = position + 1;
                items.add(focusPosition, makeVoiceItem(null, path));
                int end = currentText.length();
                items.add(focusPosition + 1, makeTextItem(null, currentText.substring(insertPosition, end)));
                cursorOffset = 0;
                AppUtils.refreshFocus(editText);
                notifyItemRangeInserted(focusPosition, 2);
                notifyItemRangeChanged(position, 3);
            }
            recyclerView.scrollToPosition(focusPosition);
        }
        handler.sendEmptyMessageDelayed(MSG_RESET_FLAG, 1000L);
    }

    public void insertItems(List<NoteRow> newItems) {
        hideToolbar();
        cursorOffset = 0;
        View focusedRow = findFocusedRow(context);
        modified = 1;
        int position;
        int insertPosition;
        EditText editText;
        int itemType;
        if (focusedRow != null && focusedRow.getTag() != null) {
            position = (Integer) focusedRow.getTag();
            if (position > items.size() - 1) return;
            int type = items.get(position).type;
            if (type == 0) {
                editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                insertPosition = editText.getSelectionStart();
                itemType = 0;
            } else if (2 == type) {
                editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                insertPosition = editText.getSelectionStart();
                itemType = -1;
            } else {
                insertPosition = 0;
                itemType = -1;
                editText = null;
            }
        } else {
            position = -1;
            insertPosition = 0;
            itemType = -1;
            editText = null;
        }

        pushUndo(insertPosition);
        if (insertPosition == 0) {
            cursorOffset = 0;
            if (position == -1 || position == items.size() - 1) {
                items.addAll(newItems);
                items.add(makeTextItem(null, ""));
                focusPosition = items.size() - 2;
                notifyDataSetChanged();
            } else {
                int type = items.get(position).type;
                if (type == 1 || type == 3)
                    position++;
                items.addAll(position, newItems);
                focusPosition = newItems.size() + position - 1;
                notifyDataSetChanged();
            }
            recyclerView.scrollToPosition(focusPosition);
            notifyItemChanged(focusPosition);
        } else {
            if (0 == itemType) {
                String currentText = editText.getText().toString();
                if (currentText.substring(insertPosition - 1, insertPosition).contains("\n")) {
                    makeTextItem(items.get(position), currentText.substring(0, insertPosition - 1));
                } else {
                    makeTextItem(items.get(position), currentText.substring(0, insertPosition));
                }
                int index = position + 1;
                items.addAll(index, newItems);
                int textLength = currentText.length();
                if ((insertPosition + 1) < textLength && "\n".equals(currentText.substring(insertPosition, insertPosition + 1))) {
                    items.add(index + newItems.size(), makeTextItem(null, currentText.substring(insertPosition + 1, textLength)));
                } else {
                    items.add(index + newItems.size(), makeTextItem(null, currentText.substring(insertPosition, textLength)));
                }
                cursorOffset = 0;
                focusPosition = index + newItems.size() - 1;
                notifyDataSetChanged();
                recyclerView.scrollToPosition(focusPosition);
                notifyItemChanged(focusPosition);
            } else {    // -1
                String currentText = editText.getText().toString();
                NoteRow item = items.get(position);
                makeTodoItem(item, currentText.substring(0, insertPosition), item.checked);
                if (item.id != 0 && "<TODO_MARK ".equals(item.content)) item.id = 0;
                int index = position + 1;
                items.addAll(index, newItems);
                int end = currentText.length();
                items.add(index + newItems.size(), makeTextItem(null, currentText.substring(insertPosition, end)));
                focusPosition = index + newItems.size() - 1;
                cursorOffset = 0;
                notifyDataSetChanged();
                recyclerView.scrollToPosition(focusPosition);
                notifyItemChanged(focusPosition);
            }
        }
    }

    /**
     * Copies the selected rows, from the recycler's start to end position, into
     * MyApplication.sNotes and puts their flattened text on the system clipboard. When cutting,
     * each voice copy carries a stored Voice id: a stored voice is detached from this note by
     * clearing _note_id and the cached record's noteId, and an unsaved one gets a new record.
     */
    public void fillClipboard(boolean cut) {
        int start = recyclerView.getSelectionPositionStart();
        int end = recyclerView.getSelectionPositionEnd();
        MyApplication.sNotes.clear();
        NoteRow item;
        for (int i = start; i <= end; i++) {
            item = items.get(i);
            if (!cut || item.type != 3) {
                MyApplication.sNotes.add(NoteRow.cloneItem(item));
            } else if (item.id > 0) {
                ContentValues values = new ContentValues();
                values.put("_note_id", "");
                DatabaseHelper.getDatabase().update("Voice", values, "_id = ?", new String[]{String.valueOf(item.id)});
                NoteRow copy = NoteRow.cloneItem(items.get(i));
                NoteRepository.getVoiceByPath(item.content).noteId = "";
                copy.id = item.id;
                MyApplication.sNotes.add(copy);
            } else {
                // A cut voice that was never stored gets a new Voice record for the clipboard
                // copy, with the row's file, which no stored record gives.
                NoteRow copy = NoteRow.cloneItem(item);
                VoiceRecord record = NoteRepository.getVoiceByPath(item.content);
                record.path = item.content;
                copy.id = NoteRepository.insertVoice(0L, record);
                MyApplication.sNotes.add(copy);
            }
        }
        Point startPoint = items.get(start).selection;
        Point endPoint = items.get(end).selection;
        NoteRow firstItem = MyApplication.sNotes.get(0);
        NoteRow lastItem = MyApplication.sNotes.get(MyApplication.sNotes.size() - 1);
        String firstText = firstItem.content;
        String lastText = lastItem.content;
        if (start == end) {
            if (lastItem.type != 1 && lastItem.type != 3) {
                if (firstItem.type == 2 && startPoint.x >= "<TODO_MARK ".length()) {
                    firstItem.type = 0;
                }
                firstItem.content = firstText.substring(startPoint.x, startPoint.y);
            }
        } else {
            if (firstItem.type != 1 && firstItem.type != 3) {
                if (!cut) {
                    firstItem.id = 0;
                }
                if (startPoint.x >= firstText.length()) {
                    firstItem.content = "";
                } else {
                    if (firstItem.type == 2 && startPoint.x >= "<TODO_MARK ".length()) {
                        firstItem.type = 0;
                    }
                    firstItem.content = firstText.substring(startPoint.x, firstText.length());
                }
            }
            if (lastItem.type != 1 && lastItem.type != 3) {
                if (endPoint.y > lastText.length()) {
                    lastItem.content = lastText.substring(0, lastText.length());
                } else {
                    lastItem.content = lastText.substring(0, endPoint.y);
                }
            }
        }
        // buildContentMap flattens sNotes. commitContent later compares the clipboard with the
        // same "_content" to tell whether the clipboard still holds these rows.
        Map<String, Object> map = NoteRepository.buildContentMap(context, MyApplication.sNotes);
        NoteRepository.copyToClipboard(context, (String) map.get("_content"));
    }


    /**
     * Returns the tag ids in list order.
     */
    public ArrayList<String> collectNoteTagIds(List<TagItem> tagItems) {
        ArrayList<String> tagIds = new ArrayList<>();
        int size = tagItems.size();
        for (int i = 0; i < size; i++) {
            tagIds.add(tagItems.get(i).id);
        }
        return tagIds;
    }

    /**
     * Leaves selection mode. The recycler's handles and points are reset, the host leaves edit
     * mode, and every row loses its flag, edge and range before a full rebind.
     */
    public void clearSelection() {
        editMode = EDIT_MODE_NONE;
        selectionActive = false;
        scrollToStartPending = false;
        scrollToEndPending = false;
        focusedEditText = null;
        recyclerView.setInSelectionMode(false);
        recyclerView.resetPoints();
        host.resetEditMode();
        host.setEditActivityState(false);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).selectionEdge = 0;
            items.get(i).selected = false;
            items.get(i).selection.x = 0;
            items.get(i).selection.y = 0;
        }
        notifyDataSetChanged();
    }

    public void commitContent(int position) {
        Map<String, Object> map = NoteRepository.buildContentMap(context, MyApplication.sNotes);
        String content = NoteRepository.getClipboardText(context);
        String copiedContent = (String) map.get("_content");
        if (!TextUtils.isEmpty(content)) {
            if (content.equals(copiedContent)) {
                pasteContent(position, map);
            } else {
                MyApplication.sNotes.clear();
                MyApplication.sNotes.add(makeTextItem(null, content));
                Map<String, Object> textMap = new HashMap<>();
                textMap.put("_content", AppUtils.concat(content, "\n"));
                textMap.put("_tag", true);
                pasteContent(position, textMap);
            }
        } else {
            pasteContent(position, map);
        }
    }

    /**
     * Turns on search highlighting and rebinds every row; a note that is a single empty text row
     * is left alone. pendingFocusEdit is cleared so a queued MSG_FOCUS_SELECTION does nothing. The
     * list must not be empty.
     */
    public void setSearchKeyword(String keyword) {
        NoteRow item = items.get(0);
        if (!(items.size() == 1 && item.type == 0 && TextUtils.isEmpty(item.content))) {
            searchMode = 1;
            searchKeyword = keyword;
            pendingFocusEdit = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves search mode. Rows are rebound only when clear is true; otherwise the highlights stay
     * until the next bind.
     */
    public void clearSearch(boolean clear) {
        NoteRow item = items.get(0);
        if (!(items.size() == 1 && item.type == 0 && TextUtils.isEmpty(item.content))) {
            searchPosition = -1;
            searchMode = 0;
            if (clear) {
                notifyDataSetChanged();
            }
        }
    }

    public void copySelection() {
        fillClipboard(false);
    }

    /**
     * Adds an empty text row after position and focuses it; callers take the undo snapshot
     * themselves.
     */
    public void insertAfter(int position) {
        focusPosition = position + 1;
        items.add(focusPosition, makeTextItem(null, ""));
        refreshItems(focusPosition, focusPosition);
        recyclerView.scrollToPosition(focusPosition);
        modified = 1;
    }

    /**
     * Copies before deleting, so cut voices are detached and copied while the selection still
     * exists.
     */
    public void cutSelection() {
        modified = 1;
        fillClipboard(true);
        deleteSelectionRange();
    }

    /**
     * Snapshots the whole list. At five entries the oldest is cleared and dropped first, so the
     * sixth change removes the first snapshot. The host's options menu is refreshed afterwards.
     */
    public void pushUndo(int cursor) {
        if (undoStack.size() == 5) {
            undoStack.get(0).noteItems.clear();
            undoStack.remove(0);
        }

        List<NoteRow> noteItems = new ArrayList<>();
        undoStack.add(new UndoSnapshot(cursor, noteItems));

        int size = items.size();
        for (int i = 0; i < size; i++) {
            noteItems.add(NoteRow.copyItem(items.get(i)));
        }
        host.refreshOptionsMenu();
    }

    public void deleteSelectionRange() {
        if (editMode == EDIT_MODE_ITEM) {
            modified = 1;
            int start = recyclerView.getSelectionPositionStart();
            int end = recyclerView.getSelectionPositionEnd();
            String text;
            String lastText;
            pushUndo(start);
            NoteRow firstItem = items.get(start);
            NoteRow lastItem = items.get(end);
            text = firstItem.content;
            lastText = lastItem.content;
            if (start == end) {
                if (firstItem.selection.x <= (text.length()) && lastItem.selection.y <= (text.length())) {
                    if (firstItem.type == 0 || firstItem.type == 2) {
                        if (firstItem.type == 2) {
                            if (firstItem.selection.x < "<TODO_MARK ".length() && firstItem.selection.y == text.length()) {
                                items.remove(start);
                            } else {
                                firstItem.content = AppUtils.concat(text.substring(0, firstItem.selection.x), text.substring(lastItem.selection.y, text.length()));
                            }
                        } else {
                            firstItem.content = AppUtils.concat(text.substring(0, firstItem.selection.x), text.substring(lastItem.selection.y, text.length()));
                        }
                    } else {
                        firstItem.type = 0;
                        firstItem.content = "";
                        firstItem.path = "";
                        firstItem.width = -1;
                        firstItem.height = 0;
                        firstItem.duration = "";
                        firstItem.id = 0;
                    }
                }
            } else {
                if (firstItem.type != 1 && firstItem.type != 3) {
                    if (firstItem.type == 2) {
                        if (firstItem.selection.x < "<TODO_MARK ".length()) {
                            items.remove(start);
                        } else {
                            firstItem.content = text.substring(0, firstItem.selection.x > text.length() ? text.length() : firstItem.selection.x);
                            firstItem.selected = false;
                        }
                    } else {
                        firstItem.content = text.substring(0, firstItem.selection.x > text.length() ? text.length() : firstItem.selection.x);
                        firstItem.selected = false;
                    }
                }
                if (lastItem.type != 1 && lastItem.type != 3) {
                    lastItem.content = lastText.substring(lastItem.selection.y > lastText.length() ? lastText.length() : lastItem.selection.y, lastText.length());
                    lastItem.type = 0;
                    lastItem.selected = false;
                }
                for (Iterator<NoteRow> i = items.iterator(); i.hasNext(); ) {
                    NoteRow item = i.next();
                    if (item.selected) {
                        i.remove();
                    }
                }
            }
            // An emptied note gets one empty text row.
            if (items.size() == 0) {
                addEmptyItem();
                focusPosition = -1;
                cursorOffset = 0;
                notifyItemChanged(0);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from the save thread when there is nothing to store. A new note (what 1) only
     * refreshes the tag list. A stored note is queued for cloud deletion, its recover state is set
     * to 1 and MSG_DELETE reports it.
     */
    public void deleteNote(int what) {
        if (1 == what) {
            handler.sendEmptyMessage(MSG_TAG_REFRESH);
        } else {
            NoteRepository.queueCloudDeletion(context, String.valueOf(noteId));
            NoteRepository.updateRecoverState(1, String.valueOf(noteId));
            handler.sendEmptyMessage(MSG_DELETE);
        }
    }

    /**
     * Keys 0, 1 and 2 pick the min, mid and max sizes, and any other key keeps the current size.
     * Rows rebind only when the size changes.
     */
    public void setTextSize(int sizeKey) {
        float oldSize = textSize;
        if (sizeKey == 0) {
            textSize = context.getResources().getInteger(R.integer.text_size_min);
        } else if (sizeKey == 1) {
            textSize = context.getResources().getInteger(R.integer.text_size_mid);
        } else if (sizeKey == 2) {
            textSize = context.getResources().getInteger(R.integer.text_size_max);
        }
        if (oldSize != textSize) {
            notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * True when every clipboard row is text, and also when sNotes is empty. pasteContent then
     * pastes the "_content" text instead of rows.
     */
    public boolean clipboardHasOnlyText() {
        boolean clipText = true;
        int size = MyApplication.sNotes.size();

        for (int i = 0; i < size; i++) {
            if (MyApplication.sNotes.get(i).type != 0) {
                clipText = false;
                break;
            }
        }
        return clipText;
    }

    public NoteEditAdapter(Context context, List<NoteRow> items, RecyclerView recyclerView, NoteEditFragment host, int noteId, int editMode) {
        this.context = context;
        this.items = items;
        this.recyclerView = (SelectionRecyclerView) recyclerView;
        this.host = host;
        this.editMode = editMode;
        this.noteId = noteId;
        checkDrawable = ContextCompat.getDrawable(context, R.drawable.todo_icon_bg);
        checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
        textSpan = new AppUtils.CenteredImageSpan(checkDrawable);
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        selectedImagePaths = new ArrayList<>();
        voicePaths = new ArrayList<>();
        undoStack = new ArrayList<>();
        topOffset = AppUtils.getActionBarHeight(context) + AppUtils.getStatusBarHeight(context);
        setTextSize(AppUtils.getPrefInt(context, "text_size", 1));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = items.get(position).type;
        int type;
        if (itemType == 0) {
            type = 0;
        } else if (2 == itemType) {
            type = 1;
        } else if (1 == itemType) {
            type = 2;
        } else {
            type = 3;
        }
        return type;
    }

    /**
     * Slides the toolbar off by its width: to the left for the right-to-left language codes
     * listed, to the right otherwise. It then posts MSG_HIDE_TOOLBAR with that layout, and does
     * nothing when no toolbar is shown.
     */
    public void hideToolbar() {
        if (toolbarLayout != null && toolbarShown) {
            String lan = Locale.getDefault().getLanguage();
            int translationX;
            if (lan.equals("ar") || lan.equals("fa") || lan.equals("iw")) {
                translationX = -toolbarLayout.getWidth();
            } else {
                translationX = toolbarLayout.getWidth();
            }
            ViewCompat.animate(toolbarLayout).translationX(translationX).setDuration(200L).start();
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_TOOLBAR, toolbarLayout), 200L);
        }
    }

    public int undoStackSize() {
        return undoStack.size();
    }

    public void pauseUpdates() {
        paused = true;
    }

    /**
     * Restores the newest snapshot by refilling the same list object with copies of its rows, so
     * holders and the host keep their reference. Input stopped by pauseUpdates resumes. With an
     * empty stack, only the menu is refreshed.
     */
    public void undo() {
        int i = undoStack.size();
        if (i > 0) {
            List<NoteRow> undoList = undoStack.get(i - 1).noteItems;
            items.clear();
            int size = undoList.size();
            for (int j = 0; j < size; j++) {
                items.add(NoteRow.copyItem(undoList.get(j)));
            }
            undoList.clear();
            undoStack.remove(i - 1);
            notifyDataSetChanged();
            paused = false;
        }
        host.refreshOptionsMenu();
    }

    /**
     * Appends an empty text row and queues it for focus.
     */
    public void addEmptyItem() {
        NoteRow item = new NoteRow();
        item.type = 0;
        item.content = "";
        items.add(item);
        focusPosition = items.size() - 1;
        notifyItemInserted(focusPosition);
    }

    public void toggleTodo() {
        if (!ignoreTextChange) {
            ignoreTextChange = true;
            hideToolbar();
            View focusedRow = findFocusedRow(context);
            modified = 1;
            EditText editText;
            int cursor;
            int itemType;
            int position;
            if (focusedRow != null && focusedRow.getTag() != null) {
                position = (Integer) focusedRow.getTag();
                if (position > items.size() - 1) return;
                int type = items.get(position).type;
                if (type == 0) {
                    editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                    cursor = editText.getSelectionStart();
                    itemType = 0;
                } else if (2 == type) {
                    editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                    cursor = editText.getSelectionStart();
                    itemType = 1;
                } else if (1 == type) {
                    editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                    cursor = editText.getSelectionStart();
                    itemType = 2;
                } else if (3 == type) {
                    editText = (EditText) focusedRow.findViewById(R.id.addEditText);
                    cursor = editText.getSelectionStart();
                    itemType = 3;
                } else {
                    cursor = 0;
                    itemType = -1;
                    editText = null;
                }
                if (editText == null) return;
            } else {
                position = -1;
                cursor = 0;
                itemType = -1;
                editText = null;
            }
            pushUndo(cursor);
            if (position < 0) {
                cursorOffset = "<TODO_MARK ".length();
                int lastPosition = items.size() - 1;
                NoteRow last = items.get(lastPosition);
                if (last.type == 0 && TextUtils.isEmpty(last.content)) {
                    focusPosition = lastPosition;
                    makeTodoItem(last, "<TODO_MARK ", last.checked);
                    notifyItemChanged(focusPosition);
                } else {
                    focusPosition = lastPosition + 1;
                    items.add(makeTodoItem(null, "<TODO_MARK ", false));
                    notifyItemInserted(focusPosition);
                }
                recyclerView.scrollToPosition(focusPosition);
            } else {
                int newLinePosition;
                String todoText;
                String currentText = editText.getText().toString();
                if (cursor == 0) {
                    if (currentText == null) currentText = "";
                    newLinePosition = currentText.indexOf("\n");
                    if (itemType > 1) position++;
                    cursorOffset = "<TODO_MARK ".length();
                    if (newLinePosition == -1) {
                        focusPosition = position;
                        if (itemType > 1) {
                            items.add(position, makeTodoItem(null, "<TODO_MARK ", false));
                            refreshItems(position, position);
                        } else {
                            todoText = AppUtils.concat("<TODO_MARK ", currentText);
                            makeTodoItem(items.get(position), todoText, items.get(position).checked);
                            notifyItemChanged(position);
                        }
                        recyclerView.scrollToPosition(position);
                    } else {
                        todoText = AppUtils.concat("<TODO_MARK ", currentText.substring(0, newLinePosition));
                        makeTodoItem(items.get(position), todoText, items.get(position).checked);
                        items.add(position + 1, makeTextItem(null, currentText.substring(newLinePosition + 1)));
                        focusPosition = position;
                        refreshItems(position + 1, position);
                        recyclerView.scrollToPosition(position);
                    }
                } else {
                    newLinePosition = currentText.indexOf("\n", cursor);
                    String source = currentText.substring(0, cursor - ("\n".equals(currentText.substring(cursor - 1, cursor)) ? 1 : 0));
                    NoteRow item;
                    if (itemType == 0) {
                        makeTextItem(items.get(position), source);
                    } else if (itemType == 1) {
                        makeTodoItem(items.get(position), source, items.get(position).checked);
                    }
                    int headLength = source.length();
                    focusPosition = position + 1;
                    if (newLinePosition != -1) {
                        todoText = AppUtils.concat("<TODO_MARK ", currentText.substring(cursor, newLinePosition));
                        item = makeTodoItem(null, todoText, false);
                        items.add(focusPosition, item);
                        notifyItemInserted(focusPosition);
                        item = makeTextItem(null, currentText.substring(newLinePosition + 1));
                        items.add(focusPosition + 1, item);
                        refreshItems(focusPosition + 1, position);
                    } else {
                        todoText = AppUtils.concat("<TODO_MARK ", currentText.substring(cursor));
                        item = makeTodoItem(null, todoText, false);
                        items.add(focusPosition, item);
                        editText.setSelection(headLength);
                        AppUtils.refreshFocus(editText);
                        notifyItemInserted(focusPosition);
                        notifyItemRangeChanged(0, items.size());
                    }
                    cursorOffset = "<TODO_MARK ".length();
                    recyclerView.scrollToPosition(focusPosition);
                }
            }
        }
    }

    /**
     * Returns 1 when the host reports the note as locked, else 0; saveNoteToDb stores it with the
     * note.
     */
    public int lockMarkValue() {
        return host.isNoteLocked() ? 1 : 0;
    }

    public void resetSaving() {
        saving = false;
    }

    /**
     * bindNoteItem sets position and noteItem before bindItem reads them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteItemHolder holder = (NoteItemHolder) viewHolder;
        holder.bindNoteItem(position, items.get(position));
        holder.bindItem();
    }

    /**
     * View types follow getItemViewType; an unknown type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NoteItemHolder holder = null;
        if (viewType == 0) {
            holder = new NoteItemHolder(inflater.inflate(R.layout.edit_text_item, parent, false));
        } else if (viewType == 2) {
            holder = new ImageHolder(inflater.inflate(R.layout.edit_image_item, parent, false));
        } else if (viewType == 1) {
            holder = new TodoHolder(inflater.inflate(R.layout.edit_todo_item, parent, false));
        } else if (viewType == 3) {
            holder = new VoiceHolder(inflater.inflate(R.layout.edit_voice_item, parent, false));
        }
        return holder;
    }

    /**
     * Focuses the last row with the caret at the end of its text; an image or voice row keeps the
     * previous cursorOffset.
     */
    public void moveCursorToEnd() {
        focusPosition = getItemCount() - 1;
        NoteRow item = items.get(focusPosition);
        if (item.type == 0 || 2 == item.type) {
            String text = item.content;
            if (!TextUtils.isEmpty(text)) {
                cursorOffset = text.length();
            } else {
                cursorOffset = 0;
            }
        }
        notifyItemChanged(focusPosition);
    }

    /**
     * -1 makes the next saveNote insert a new note.
     */
    public void resetNoteId() {
        noteId = -1L;
    }

    /**
     * Voice row: a play control and time label, a hidden EditText that takes keys and typing
     * beside the recording, and a toolbar with delete, share and copy.
     */
    public class VoiceHolder extends NoteItemHolder implements TextWatcher, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public ImageView voiceControl;
        public TextView voiceTimeView;
        public EditText voiceEditText;
        public RelativeLayout voiceLayout;
        public RelativeLayout voiceChildLayout;
        public LinearLayout voiceToolLayout;
        public ImageButton voiceDeleteButton;
        public ImageButton voiceShareButton;
        public ImageButton voiceCopyButton;

        public VoiceHolder(View view) {
            super(view);
            voiceControl = (ImageView) view.findViewById(R.id.editVoiceControl);
            voiceTimeView = (TextView) view.findViewById(R.id.editVoicePlayTime);
            voiceEditText = (EditText) view.findViewById(R.id.addEditText);
            voiceLayout = (RelativeLayout) view.findViewById(R.id.edVoiceLayout);
            voiceChildLayout = (RelativeLayout) view.findViewById(R.id.edit_voice_Layout_child);
            voiceToolLayout = (LinearLayout) view.findViewById(R.id.mic_item_ctl);
            voiceDeleteButton = (ImageButton) view.findViewById(R.id.mic_item_del);
            voiceShareButton = (ImageButton) view.findViewById(R.id.mic_item_share);
            voiceCopyButton = (ImageButton) view.findViewById(R.id.mic_item_copy);
            voiceChildLayout.setOnClickListener(this);
            voiceChildLayout.setOnLongClickListener(this);
            voiceEditText.addTextChangedListener(this);
            view.setOnTouchListener(this);
            voiceLayout.setOnTouchListener(this);
            voiceShareButton.setOnClickListener(this);
            voiceDeleteButton.setOnClickListener(this);
            voiceCopyButton.setOnClickListener(this);
        }

        /**
         * Typing into the hidden field becomes a text row below, through onTextInput. Empty text,
         * such as the clearing done by bind and by MSG_FOCUS_PENDING, is ignored.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (!ignoreTextChange && !TextUtils.isEmpty(s.toString())) {
                userTyping = true;
                onTextInput(voiceEditText, s.toString(), position);
            }
        }

        /**
         * Delete shows the toolbar with only its delete button, unless this row's toolbar is
         * already up; Enter adds an empty text row below. Both keys are consumed and other keys
         * are not.
         */
        @Override
        public boolean onKey(EditText text, int keyCode) {
            boolean isHandled = false;
            if (keyCode == KeyEvent.KEYCODE_DEL) {   //delete
                if (!toolbarShown || position != toolbarPosition)
                    showToolbar(voiceToolLayout, itemView, voiceShareButton, voiceCopyButton, 0, position, 0);
                isHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {     //enter
                hideToolbar();
                userTyping = true;
                pushUndo(position);
                insertAfter(position);
                isHandled = true;
            }
            return isHandled;
        }

        /**
         * Each bind empties the hidden field. As a selection edge, the row places the start handle
         * at the left padding below the voice block, and the end handle edit_voice_w further
         * right. The block's tag holds the file path for onClick.
         */
        @Override
        public void bindItem() {
            setEditable(editMode, voiceEditText);
            voiceEditText.setText("");
            focusPendingEdit(position, voiceEditText);
            voiceTimeView.setText(noteItem.duration);
            int w = (int) context.getResources().getDimension(R.dimen.edit_voice_w);
            int h = (int) context.getResources().getDimension(R.dimen.edit_voice_h);
            if ((scrollToStartPending && noteItem.selectionEdge == 1 || noteItem.selectionEdge == 3)
                && recyclerView.getStartPoint().x == 0 && recyclerView.getStartPoint().y == 0) {
                recyclerView.setStartPoint((int) context.getResources().getDimension(R.dimen.left_other_padding), voiceChildLayout.getY() + h);
                scrollToStartPending = false;
            }
            if ((scrollToEndPending && noteItem.selectionEdge == 2 || noteItem.selectionEdge == 3)
                && recyclerView.getEndPoint().x == 0 && recyclerView.getEndPoint().y == 0) {
                recyclerView.setEndPoint(w + (int) context.getResources().getDimension(R.dimen.left_other_padding), h + voiceChildLayout.getY());
                scrollToEndPending = false;
            }
            voiceChildLayout.setTag(noteItem.content);
            itemView.setTag(Integer.valueOf(position));
        }

        @Override
        public void setItemSelected(boolean selected) {
            super.setItemSelected(selected);
            tintView(voiceChildLayout);
        }

        @Override
        public void onSelectionChanged(SelectionRecyclerView parent, int dragType, boolean selected) {
            setItemSelected(selected);
        }

        @Override
        public Point getDropPoint(SelectionRecyclerView parent, int dragType, int x, int y) {
            Point point = AppUtils.getViewOffset(itemView, voiceChildLayout);
            point.offset(0, voiceChildLayout.getHeight());
            if (dragType == 1) {
                point.offset(voiceChildLayout.getWidth(), 0);
            }
            setItemSelected(selectionActive);
            return point;
        }

        /**
         * A tap on the voice block outside item selection first closes an open toolbar. Otherwise
         * it passes every voice path and this file's index to voiceClickListener, or shows the
         * voice_null toast when the file is missing. indexOf returns the first match, so two rows
         * with the same file report the first row's index.
         */
        @Override
        public void onClick(View v) {
            voiceTouched = false;
            switch (v.getId()) {
                case R.id.edit_voice_Layout_child:
                    if (editMode != EDIT_MODE_ITEM) {
                        if (toolbarShown) {
                            hideToolbar();
                        } else if (AppUtils.fileExists(v.getTag().toString())) {
                            voicePaths.clear();
                            int i = 0;

                            for (int size = items.size(); i < size; i++) {
                                NoteRow item = items.get(i);
                                if (item.type == 3) {
                                    voicePaths.add(item.content);
                                }
                            }
                            int voiceIndex = voicePaths.indexOf(v.getTag().toString());
                            if (voiceClickListener != null) {
                                voiceClickListener.onVoiceClick(voicePaths, voiceIndex);
                            }
                        } else {
                            AppUtils.showToast(context, R.string.voice_null);
                        }
                    }
                    break;
                case R.id.mic_item_del:
                    convertToText(position, noteItem);
                    hideToolbar();
                    break;
                case R.id.mic_item_share:
                    host.shareImageFile(noteItem.content);
                    hideToolbar();
                    break;
                // Copy selects just this row. Both handle anchors come from getDropPoint: type 0
                // gives the block's bottom-left corner and type 1 its bottom-right.
                case R.id.mic_item_copy:
                    hideToolbar();
                    host.setEditActivityState(true);
                    host.enterSelectMode();
                    selectionActive = true;
                    editMode = EDIT_MODE_ITEM;
                    noteItem.selected = true;
                    Point anchorStart = getDropPoint(recyclerView, 0, 0, 0);
                    Point anchorEnd = getDropPoint(recyclerView, 1, 0, 0);
                    recyclerView.startSelection(position, anchorStart.x, anchorStart.y, anchorEnd.x, anchorEnd.y);
                    this.touchActive = false;
                    host.refreshOptionsMenu();
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        /**
         * Outside edit modes, a long press toggles the toolbar with share and copy visible; the
         * press is always consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (editMode == EDIT_MODE_NONE) {
                if (toolbarShown && position == toolbarPosition) {
                    hideToolbar();
                } else {
                    voiceShareButton.setVisibility(View.VISIBLE);
                    voiceCopyButton.setVisibility(View.VISIBLE);
                    showToolbar(voiceToolLayout, itemView, null, null, 0, position, 0);
                }
            }
            return true;
        }

        /**
         * A press and release on the voice layout within 600 ms focuses the hidden field and ends
         * any selection. Any other touch outside edit modes hides the toolbar. The return value is
         * voiceTouched, which stays true from the first layout touch until onClick, so later
         * touches on the row view also report consumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (editMode == EDIT_MODE_NONE) {
                if (v.getId() == R.id.edVoiceLayout) {
                    voiceTouched = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            long time = System.currentTimeMillis();
                            if (time - lastTouchTime < 600) {
                                focusEditText(context, voiceEditText);
                                if (selectionActive) {
                                    clearSelection();
                                }
                                return voiceTouched;
                            }
                            break;
                        default:
                            break;
                    }
                }
                hideToolbar();
            }
            return voiceTouched;
        }
    }

    public class TodoHolder extends NoteItemHolder implements TextWatcher, View.OnClickListener, ToDoEdit.SelectMarkListener {

        /**
         * Time of this holder's last undo snapshot; typing takes at most one snapshot per 5000 ms.
         */
        private long lastSaveTime = 0;
        public boolean skipNextChange = false;
        public ToDoEdit todoEditText;
        public View todoClickView;

        public String todoPrefix;

        public TodoHolder(View view) {
            super(view);
            todoEditText = (ToDoEdit) editText;
            todoClickView = view.findViewById(R.id.todoClickView);
            todoPrefix = AppUtils.stripWhitespace("<TODO_MARK ");
            todoClickView.setOnClickListener(this);
            editText.setTodoType(true);
            todoEditText.setOnRightSelectMark(this);
        }

        /**
         * The watcher is removed while the text is set, so binding does not count as an edit. In
         * search mode, highlightSearch sets the text and also puts the checkbox span back.
         */
        @Override
        public void bindItem() {
            setEditable(editMode, todoEditText);
            String content;
            if (noteItem.checked) {
                todoEditText.setChecked();
            } else {
                todoEditText.setUnchecked();
            }
            content = noteItem.content;
            todoEditText.removeTextChangedListener(TodoHolder.this);
            SpannableString ss = new SpannableString(content);
            if (content != null && content.startsWith("<TODO_MARK ")) {
                if (searchMode == 1) {
                    highlightSearch(1, todoEditText, searchKeyword, content);
                } else {
                    ss.setSpan(textSpan, 0, "<TODO_MARK ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    todoEditText.setText(ss);
                }
            }
            // A selected row highlights its stored range; any other row clears the highlight.
            if (noteItem.selected) {
                editText.highlightRangeWithForce(noteItem.selection.x, noteItem.selection.y, true);
            } else {
                editText.highlightRangeWithForce(0, 0, false);
            }
            // The checkbox cannot be tapped while selecting or dropping, and can again after.
            todoClickView.setClickable(editMode != EDIT_MODE_DROP && editMode != EDIT_MODE_ITEM);
            todoEditText.addTextChangedListener(this);
            todoEditText.setTextSize(textSize);
            todoEditText.clearLayout();
            focusPendingEdit(position, todoEditText);
            itemView.setTag(Integer.valueOf(position));
            if ((scrollToStartPending && noteItem.selectionEdge == 1 || noteItem.selectionEdge == 3)
                && recyclerView.getStartPoint().x == 0 && recyclerView.getStartPoint().y == 0) {
                recyclerView.setStartPoint((int) context.getResources().getDimension(R.dimen.left_other_padding), editText.getY() + AppUtils.spToPx(context, textSize));
                scrollToStartPending = false;
            }
        }

        @Override
        public void onLayoutChanged(Layout layout) {
            if ((scrollToEndPending && noteItem.selectionEdge == 2 || noteItem.selectionEdge == 3) && layout != null) {
                int lineCount = todoEditText.getLineCount();
                StringBuilder sb = new StringBuilder(todoEditText.getText().toString());
                String lineText = "";
                int line = 0;
                int i = lineCount - 1;

                while (true) {
                    if (i < 0) {
                        break;
                    }
                    int lineStart = layout.getLineStart(i);
                    int lineEnd = layout.getLineEnd(i);
                    lineText = sb.subSequence(lineStart, lineEnd).toString();
                    line++;
                    if (!TextUtils.isEmpty(AppUtils.stripWhitespace(lineText))) {
                        break;
                    }
                    i--;
                }
                // On the first line, the measured text skips all but the last three characters of
                // the marker.
                String tempText;
                line = lineCount - line + 1;
                if (line == 1) {
                    tempText = lineText.substring("<TODO_MARK ".length() - 3, lineText.length());
                } else {
                    tempText = lineText;
                }
                float textWidth = todoEditText.getPaint().measureText(tempText);
                float y = todoEditText.getY();
                float endY = line * (AppUtils.spToPx(context, textSize) + (int) context.getResources().getDimension(R.dimen.home_title_padding) * 2) + y;
                float endX = textWidth + (int) context.getResources().getDimension(R.dimen.left_other_padding);

                if (recyclerView.getEndPoint().x == 0 && recyclerView.getEndPoint().y == 0) {
                    recyclerView.setEndPoint(endX, endY);
                    scrollToEndPending = false;
                }
            }
        }

        @Override
        public boolean onKey(EditText text, int keyCode) {
            boolean isHandled = true;
            int cursor = todoEditText.getSelectionStart();
            String content = todoEditText.getText().toString();
            if (keyCode == KeyEvent.KEYCODE_ENTER) {   //enter
                if (selectionActive) {
                    clearSelection();
                }
                pushUndo(position);
                modified = 1;
                if (!TextUtils.isEmpty(content) && cursor >= "<TODO_MARK ".length()) {
                    String newNext;
                    String newPrev;
                    newPrev = AppUtils.removeNewlines(content.substring(0, cursor));
                    newNext = AppUtils.removeNewlines(content.substring(cursor, content.length()));
                    noteItem.content = newPrev;
                    cursorOffset = 0;
                    focusPosition = position + 1;
                    items.add(focusPosition, makeTextItem(null, newNext));
                    recyclerView.scrollToPosition(focusPosition);
                }
                notifyDataSetChanged();
            } else {
                isHandled = false;
            }
            return isHandled;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (position >= 0) {
                long time = System.currentTimeMillis();
                if (time - lastSaveTime > 5000) {
                    pushUndo(position);
                    lastSaveTime = System.currentTimeMillis();
                }
                modified = 1;
                String text = s.toString();

                if (text.equals("<TODO_MARK ")) {
                    if ((items.get(position)).id != 0) {
                        noteItem.id = 0;
                        modified = 1;
                    }
                    noteItem.content = text;
                } else {
                    if (!skipNextChange) {
                        noteItem.content = text;
                    }
                    skipNextChange = false;
                }
                if (selectionActive) {
                    clearSelection();
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (selectionActive) {
                clearSelection();
            }
            pushUndo(position);
            hideToolbar();
            NoteRow item = items.get(position);
            if (item.checked) {
                item.checked = false;
                if (item.id > 0) {
                    setRecoverFlag(0, String.valueOf(item.id));
                }
            } else {
                item.checked = true;
                if (item.id > 0) {
                    setRecoverFlag(1, String.valueOf(item.id));
                }
            }
            modified = 1;
            notifyItemChanged(position);
            notifyDataSetChanged();
        }

        /**
         * An edit that starts inside the marker turns the row into text holding what follows the
         * edited span, with the caret at 0. Backspace on the marker's last character, for example,
         * has start at the marker length less one and count 1, so all text after the marker stays.
         * skipNextChange keeps afterTextChanged from overwriting this.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (position >= 0 && start < "<TODO_MARK ".length() && noteItem.type == 2) {
                modified = 1;
                skipNextChange = true;
                if (noteItem.id != 0) {
                    noteItem.id = 0;
                }
                makeTextItem(noteItem, s.toString().substring(start + count));
                cursorOffset = 0;
                focusPosition = position;
                notifyItemChanged(focusPosition);
            }
        }
    }

    /**
     * Image row: the image with its selection overlay, a click view and hidden EditText for typing
     * beside the image, and a toolbar with share, delete and copy.
     */
    public class ImageHolder extends NoteItemHolder implements View.OnClickListener, View.OnLongClickListener {
        public EditText imageEditText = editText;
        public CacheImageView imageView;
        public RelativeLayout imageLayout;
        public View imageClickView;
        public View imageBackground;
        public LinearLayout imageToolLayout;
        public ImageButton imageShareButton;
        public ImageButton imageDeleteButton;
        public ImageButton imageCopyButton;

        public ImageHolder(View itemView) {
            super(itemView);
            imageView = (CacheImageView) itemView.findViewById(R.id.addEditImage);
            imageLayout = (RelativeLayout) itemView.findViewById(R.id.adImgLayout);
            imageClickView = itemView.findViewById(R.id.addEditClickView);
            imageBackground = itemView.findViewById(R.id.addEditImageBg);
            imageToolLayout = (LinearLayout) itemView.findViewById(R.id.img_item_ctl);
            imageShareButton = (ImageButton) itemView.findViewById(R.id.img_item_share);
            imageDeleteButton = (ImageButton) itemView.findViewById(R.id.img_item_del);
            imageCopyButton = (ImageButton) itemView.findViewById(R.id.img_item_copy);
            imageEditText.addTextChangedListener(this);
            imageClickView.setOnClickListener(this);
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
            imageShareButton.setOnClickListener(this);
            imageDeleteButton.setOnClickListener(this);
            imageCopyButton.setOnClickListener(this);
            imageBackground.setOnClickListener(this);
            imageView.setDecoder(ImageHelper.getDefaultLoader(context.getApplicationContext()));
        }

        /**
         * Image clicks are off during drop and item selection. imageSized is true once the row has
         * a height, so setImageSize reuses the stored size. As a selection edge, the row places
         * handles below the image: at the left padding for the start, and the image width further
         * right for the end.
         */
        @Override
        public void bindItem() {
            setEditable(editMode, imageEditText);
            imageEditText.setText("");
            if (editMode == EDIT_MODE_DROP || editMode == EDIT_MODE_ITEM) {
                imageClickView.setEnabled(false);
                imageLayout.setEnabled(false);
            } else {
                imageClickView.setEnabled(true);
                imageLayout.setEnabled(true);
            }
            boolean imageSized = noteItem.height != 0;
            Point imageSize = setImageSize(imageSized, imageView, imageLayout, imageClickView, imageBackground, noteItem);
            if ((scrollToStartPending && noteItem.selectionEdge == 1 || noteItem.selectionEdge == 3)
                && recyclerView.getStartPoint().x == 0 && recyclerView.getStartPoint().y == 0) {
                recyclerView.setStartPoint((int) context.getResources().getDimension(R.dimen.left_other_padding),
                    imageView.getY() + imageSize.y);
                scrollToStartPending = false;
            }
            if ((scrollToEndPending && noteItem.selectionEdge == 2 || noteItem.selectionEdge == 3)
                && recyclerView.getEndPoint().x == 0 && recyclerView.getEndPoint().y == 0) {
                recyclerView.setEndPoint(imageSize.x + (int) context.getResources().getDimension(R.dimen.left_other_padding),
                    imageSize.y + imageView.getY());
                scrollToEndPending = false;
            }
            focusPendingEdit(position, imageEditText);
            itemView.setTag(Integer.valueOf(position));
        }

        /**
         * Delete shows the delete-only toolbar and passes the image's screen y for showToolbar to
         * position it; Enter adds a text row below. Other keys are not handled.
         */
        @Override
        public boolean onKey(EditText text, int keyCode) {
            boolean isHandled = true;
            if (keyCode == KeyEvent.KEYCODE_DEL) {   //delete
                if (selectionActive) {
                    clearSelection();
                }
                int[] location = new int[2];
                imageView.getLocationOnScreen(location);
                if (!toolbarShown || position != toolbarPosition) {
                    showToolbar(imageToolLayout, imageView, imageShareButton, imageCopyButton, 1, position, location[1]);
                }
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {  //enter
                if (selectionActive) {
                    clearSelection();
                }
                hideToolbar();
                userTyping = true;
                pushUndo(position);
                insertAfter(position);
            } else {
                isHandled = false;
            }
            return isHandled;
        }


        /**
         * Selection is shown by making the imageBackground overlay visible rather than by a color
         * filter.
         */
        @Override
        public void tintView(View view) {
            if (!noteItem.selected) {
                imageBackground.setVisibility(View.GONE);
            } else {
                imageBackground.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the handle anchor at the image's bottom-left (type 0) or bottom-right (type 1),
         * relative to the row, and syncs the row's flag with selectionActive.
         */
        @Override
        public Point getDropPoint(SelectionRecyclerView parent, int dragType, int x, int y) {
            Point point = AppUtils.getViewOffset(itemView, imageView);
            point.offset(0, imageView.getHeight());
            if (dragType == 1) {
                point.offset(imageView.getWidth(), 0);
            }
            setItemSelected(selectionActive);
            return point;
        }

        @Override
        public void onSelectionChanged(SelectionRecyclerView parent, int dragType, boolean selected) {
            setItemSelected(selected);
        }

        @Override
        public void setItemSelected(boolean selected) {
            super.setItemSelected(selected);
            tintView(imageView);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!ignoreTextChange && !TextUtils.isEmpty(s.toString())) {
                userTyping = true;
                onTextInput(imageEditText, s.toString(), position);
            }
        }

        /**
         * A tap on the image outside item selection closes an open toolbar. Otherwise it passes
         * the note's image paths and this image's index among the images, found by object
         * identity, to imageClickListener. Tapping the overlay ends the selection, and the click
         * view focuses the hidden field.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.addEditImage: {
                    if (editMode != EDIT_MODE_ITEM) {
                        if (toolbarShown) {
                            hideToolbar();
                        } else {
                            if (selectedImagePaths == null) {
                                selectedImagePaths = new ArrayList<>();
                            }
                            selectedImagePaths.clear();
                            int position = 0;
                            int i = 0;
                            for (NoteRow item : items) {
                                if (1 == item.type) {
                                    if (item == this.noteItem) {
                                        position = i;
                                    }
                                    i++;
                                    selectedImagePaths.add(item.content);
                                }
                            }
                            if (imageClickListener != null) {
                                imageClickListener.onImageClick(view, position, selectedImagePaths);
                            }
                        }
                    }
                    break;
                }
                case R.id.addEditImageBg: {
                    clearSelection();
                    break;
                }
                case R.id.addEditClickView: {
                    focusEditText(context, imageEditText);
                    hideToolbar();
                    break;
                }
                case R.id.img_item_del: {
                    convertToText(position, noteItem);
                    hideToolbar();
                    break;
                }
                case R.id.img_item_share: {
                    host.handleShareItem(noteItem);
                    hideToolbar();
                    break;
                }
                case R.id.img_item_copy: {
                    hideToolbar();
                    host.setEditActivityState(true);
                    host.enterSelectMode();
                    selectionActive = true;
                    editMode = EDIT_MODE_ITEM;
                    noteItem.selected = true;
                    Point anchorStart = getDropPoint(recyclerView, 0, 0, 0);
                    Point anchorEnd = getDropPoint(recyclerView, 1, 0, 0);
                    recyclerView.startSelection(position, anchorStart.x, anchorStart.y, anchorEnd.x, anchorEnd.y);
                    this.touchActive = false;
                    host.refreshOptionsMenu();
                    notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Outside edit modes, a long press toggles the toolbar with share and copy shown,
         * positioned from the image's screen y; the press is always consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            if (editMode == EDIT_MODE_NONE) {
                int[] location = new int[2];
                imageView.getLocationOnScreen(location);
                if (toolbarShown && position == toolbarPosition) {
                    hideToolbar();
                } else {
                    imageShareButton.setVisibility(View.VISIBLE);
                    imageCopyButton.setVisibility(View.VISIBLE);
                    showToolbar(imageToolLayout, imageView, null, null, 1, position, location[1]);
                }
            }
            return true;
        }
    }

    /**
     * Base holder for every row type and the holder for text rows. It tracks its bound position
     * and row, turns a still press of 500 ms into a selection, and writes selection drags back
     * into the row's selection range.
     */
    public class NoteItemHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnTouchListener,
            KeyWatcherEditText.OnEditMenuItemClickListener, KeyWatcherEditText.KeyWatcher,
            SelectionRecyclerView.SelectionViewHolderCallback {
        View touchView;
        /**
         * Adapter position from the last bind. Edit handlers use it as the row index, so it holds
         * only until rows move before the next bind.
         */
        public int position = 0;
        public NoteRow noteItem = null;
        private long lastChangeTime = 0;
        private long lastEditTime = 0;
        /**
         * touchActive keeps a second ACTION_DOWN from posting the runnable again until the touch
         * ends.
         */
        boolean longPressPending = false;
        boolean touchActive = false;
        float touchDownX = 0;
        float touchDownY = 0;

        /**
         * Posted 500 ms after ACTION_DOWN. It acts only if no up, cancel or move of more than 20
         * px has come since: it takes the character offset under the down point and posts
         * MSG_SELECT_LONG_PRESS.
         */
        private Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (longPressPending) {
                    focusedEditText = (KeyWatcherEditText) touchView;
                    int cursorPosition = editText.getOffsetForPosition(touchDownX, touchDownY);
                    handler.sendMessage(handler.obtainMessage(MSG_SELECT_LONG_PRESS, cursorPosition, position, touchView));
                    touchActive = false;
                }
            }
        };
        public KeyWatcherEditText editText;

        /**
         * Every row layout must contain addEditText, because the touch and menu listeners are
         * attached to it without a null check.
         */
        public NoteItemHolder(View view) {
            super(view);
            editText = (KeyWatcherEditText) view.findViewById(R.id.addEditText);
            if (editText != null) {
                editText.setOnKeyWatcher(this);
            }
            editText.setOnTouchListener(this);
            editText.setOnEditMenuItemClick(this);
        }

        /**
         * Copies the EditText's selected range into the row, where rebinds and fillClipboard read
         * it; the row holding the selection start becomes focusedEditText.
         */
        private void saveSelection() {
            noteItem.selected = true;
            noteItem.selection.set(editText.getSelectionTextStart(), editText.getSelectionTextEnd());
            if (position == recyclerView.getSelectionPositionStart()) {
                focusedEditText = editText;
            }
        }

        @Override
        public Point getDropPoint(SelectionRecyclerView parent, int dragType, int x, int y) {
            Point point = editText.getPointForDrag(parent, dragType, x, y);
            saveSelection();
            return point;
        }

        /**
         * Text is set with the watcher removed, so binding does not count as an edit, and search
         * highlighting replaces the plain text. The row matching pendingFocusPosition hands its
         * EditText to onTextInput through pendingEditText.
         */
        public void bindItem() {
            setEditable(editMode, editText);
            String note = noteItem.content;
            editText.removeTextChangedListener(this);
            if (!TextUtils.isEmpty(note)) {
                editText.setText(note);
            } else {
                editText.setText("");
            }
            if (noteItem.selected) {
                editText.highlightRangeWithForce(noteItem.selection.x, noteItem.selection.y, true);
            }
            if (searchMode == 1) {
                highlightSearch(0, editText, searchKeyword, note);
            }
            editText.addTextChangedListener(this);
            if (pendingFocusPosition == position) {
                pendingEditText = editText;
                pendingFocusPosition = -1;
            }
            editText.setTextSize(textSize);
            itemView.setTag(Integer.valueOf(position));
            // Start handle: at the left padding, one text line below the EditText top, plus
            // PaddingSizeMiddle on the first row.
            if (((noteItem.selectionEdge == 1 || noteItem.selectionEdge == 3) && scrollToStartPending)
                && (recyclerView.getStartPoint().x == 0 && recyclerView.getStartPoint().y == 0)) {
                if (position == 0) {
                    recyclerView.setStartPoint((int) context.getResources().getDimension(R.dimen.left_other_padding),
                        editText.getY() + (int) context.getResources().getDimension(R.dimen.PaddingSizeMiddle) + AppUtils.spToPx(context, textSize));
                } else {
                    recyclerView.setStartPoint((int) context.getResources().getDimension(R.dimen.left_other_padding),
                        editText.getY() + AppUtils.spToPx(context, textSize));
                }
                scrollToStartPending = false;
            }
            if ((scrollToEndPending && noteItem.selectionEdge == 2) || noteItem.selectionEdge == 3) {
                String lineText = "";
                Layout layout = editText.getLayout();
                float textWidth;
                int lineCount = editText.getLineCount();
                StringBuilder sb = new StringBuilder(editText.getText().toString());
                int line = 0;
                int i = lineCount - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    int lineStart = layout.getLineStart(i);
                    int lineEnd = layout.getLineEnd(i);
                    lineText = sb.subSequence(lineStart, lineEnd).toString();
                    line++;
                    if (!TextUtils.isEmpty(AppUtils.stripWhitespace(lineText))) {
                        break;
                    }
                    i--;
                }
                textWidth = editText.getPaint().measureText(lineText);
                if (recyclerView.getEndPoint().x == 0 && recyclerView.getEndPoint().y == 0) {
                    float endX = textWidth + (int) context.getResources().getDimension(R.dimen.left_other_padding);
                    float y = editText.getY();
                    recyclerView.setEndPoint(endX,
                        (lineCount - line + 1) * (AppUtils.spToPx(context, textSize) + (int) context.getResources().getDimension(R.dimen.home_title_padding) * 2) + y);
                    scrollToEndPending = false;
                }
            }
            focusPendingEdit(position, editText);
        }

        /**
         * Queues this row for focus with the caret at cursor and asks the host to refresh.
         */
        public void setCursor(int cursor) {
            cursorOffset = cursor;
            focusPosition = position;
            host.scheduleRefresh();
        }

        public void bindNoteItem(int position, NoteRow noteItem) {
            this.position = position;
            this.noteItem = noteItem;
            setItemSelected(noteItem.selected);
        }

        /**
         * A zero color filter removes the tint; selected rows are tinted with
         * picture_selected_tintcolor.
         */
        public void tintView(View view) {
            if (!noteItem.selected) {
                view.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
            } else {
                view.getBackground().setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.picture_selected_tintcolor, null), PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * Moves the caret to the dragged offset only when both handle rectangles are known and the
         * shadow point lies in neither.
         */
        @Override
        public void onDragSelection(SelectionRecyclerView parent, int dragType, int x, int y, int shadowPointX, int shadowPointY) {
            int offset = editText.getOffsetForDrag(parent, x, y);
            if (startBounds != null && endBounds != null
                    && !startBounds.contains(shadowPointX, shadowPointY)
                    && !endBounds.contains(shadowPointX, shadowPointY)) {
                setCursor(offset);
            }
        }

        /**
         * Highlights the part of this row covered by the selection. Type 0 runs from the row's
         * start to the selection end while the recycler has a pending selection, otherwise to the
         * text end. Type 1 runs from the selection start to the text end. A deselected row gets an
         * empty range, and the result is saved into the row.
         */
        @Override
        public void onSelectionChanged(SelectionRecyclerView parent, int dragType, boolean selected) {
            if (dragType == 0) {
                int wordEnd = selected ? (parent.isSelectionPending() ? editText.getSelectionTextEnd() : editText.getText().length()) : 0;
                editText.highlightRangeWithForce(0, wordEnd, true);
            } else {
                int start = selected ? editText.getSelectionTextStart() : 0;
                int end = selected ? editText.getText().length() : 0;
                editText.highlightRangeWithForce(start, end, true);
            }
            saveSelection();
        }

        public void setItemSelected(boolean selected) {
            noteItem.selected = selected;
        }

        @Override
        public boolean onKey(EditText text, int keyCode) {
            boolean isHandled = false;

            int cursor = editText.getSelectionStart();
            int selectionSize = editText.getSelectionEnd() - cursor;
            if (keyCode == KeyEvent.KEYCODE_DEL) {   //delete
                if (position < 1 || cursor != 0 || selectionSize > 0) return isHandled;
                if (position >= items.size()) return isHandled;
                modified = 1;
                NoteRow item = items.get(position - 1);
                int itemType = item.type;
                String prevText = item.content;
                String itemText = editText.getText().toString();
                boolean isTextEmpty = TextUtils.isEmpty(itemText);

                focusPosition = position - 1;
                if (1 == itemType || 3 == itemType) {
                    cursorOffset = 0;
                    if (isTextEmpty) {
                        items.remove(position);
                        notifyDataSetChanged();
                    } else {
                        notifyItemChanged(focusPosition);
                    }
                    recyclerView.scrollToPosition(focusPosition);
                } else {
                    pendingFocusEdit = findEditTextAt(recyclerView, focusPosition);
                    if (!TextUtils.isEmpty(prevText)) {
                        cursorOffset = prevText.length();
                    } else {
                        cursorOffset = 0;
                    }
                    int newLine;
                    if (!isTextEmpty && 2 == itemType && (newLine = itemText.indexOf("\n")) != -1) {
                        item.content = AppUtils.concat(prevText, itemText.substring(0, newLine));
                        noteItem.content = itemText.substring(newLine + 1, itemText.length());
                        notifyItemRangeChanged(position - 1, 2);
                    } else {
                        if (!isTextEmpty) {
                            item.content = AppUtils.concat(prevText, itemText);
                        }
                        items.remove(position);
                        notifyDataSetChanged();
                    }
                    recyclerView.scrollToPosition(focusPosition);
                    if (pendingFocusEdit != null) {
                        focusEditText(context, pendingFocusEdit);
                    }
                }
                isHandled = true;
            }
            return isHandled;
        }

        /**
         * Stores the text, takes an undo snapshot at most every 5000 ms and ends any selection.
         */
        @Override
        public void afterTextChanged(Editable s) {
            modified = 1;
            if (pendingSelectEnd == 1) {
                cursorOffset = s.length();
                pendingSelectEnd = 0;
            }
            long time = System.currentTimeMillis();
            if (time - lastChangeTime > 5000) {
                pushUndo(position);
                lastChangeTime = System.currentTimeMillis();
            }
            noteItem.content = s.toString();
            if (selectionActive) {
                clearSelection();
            }
        }

        /**
         * The caret is stored as the row's selection start, so pasteContent splits at that point.
         */
        @Override
        public void onPaste() {
            noteItem.selection.x = editText.getSelectionStart();
            commitContent(position);
            notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Select-all makes both edge rows place their handles on their next bind.
         */
        @Override
        public void onSelectAll() {
            scrollToStartPending = true;
            scrollToEndPending = true;
            handleLineEdit(true, editText, editText.getSelectionStart(), position);
        }

        /**
         * On API levels above KitKat, line spacing is set to the defaults and then back to the
         * saved values after each change, which applies the same spacing again.
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                float extra = editText.getLineSpacingExtra();
                float mult = editText.getLineSpacingMultiplier();
                editText.setLineSpacing(0.0f, 1.0f);
                editText.setLineSpacing(extra, mult);
            }
        }

        /**
         * Times the long press for the EditText and always returns false, so the EditText still
         * handles the touch. Any touch on the row hides the toolbar and forgets its position, so
         * the next Delete shows it again.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == editText) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        longPressPending = true;
                        if (!touchActive) {
                            touchView = v;
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            handler.postDelayed(longPressRunnable, 500L);
                            touchActive = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        longPressPending = false;
                        touchActive = false;
                        handler.removeCallbacks(longPressRunnable);
                        handler.removeMessages(MSG_SELECT_LONG_PRESS);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getX() - touchDownX) > 20 || Math.abs(event.getY() - touchDownY) > 20) {
                            longPressPending = false;
                            touchActive = false;
                            handler.removeCallbacks(longPressRunnable);
                            handler.removeMessages(MSG_SELECT_LONG_PRESS);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        longPressPending = false;
                        touchActive = false;
                        handler.removeCallbacks(longPressRunnable);
                        handler.removeMessages(MSG_SELECT_LONG_PRESS);
                        break;
                    default:
                        break;
                }
            }
            toolbarPosition = -1;
            hideToolbar();
            return false;
        }
    }

    public int getMode() {
        return editMode;
    }

    public List<NoteRow> getItems() {
        return this.items;
    }

    public void scrollToSearchMatch() {
        boolean found = false;
        int i = 0;
        int size = items.size();
        while (true) {
            if (i < size) {
                NoteRow item = items.get(i);
                if ((item.type == 0 || item.type == 2)
                    && !TextUtils.isEmpty(item.content) && !TextUtils.isEmpty(searchKeyword)) {
                    String text = item.content;
                    if (text.toLowerCase().contains(searchKeyword.toLowerCase())) {
                        found = true;
                        searchPosition = i;
                        break;
                    }

                }
                i++;
            } else {
                break;
            }
        }

        if (found && searchPosition != -1) {
            recyclerView.scrollToPosition(searchPosition);
        }
    }
}
