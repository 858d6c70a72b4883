/*
 * Manages tags: a worker thread loads NoteRepository.getTags(1, 1) into the shared tags field and
 * posts MSG_LOAD, and ui hands that list to TagManageAdapter and toggles the empty view. The
 * toolbar carries a title view whose label and KeyWatcherEditText are swapped by the add button. A
 * second tap or Enter commits the text through finishTagEdit and addTag, which writes the Tag
 * table and prepends a row. Single deletion (confirmDeleteTag) and multiple deletion (action mode
 * plus confirmDeleteTags) run in TagTask, start RestoreService.startAutoSync and reload. editState
 * tracks the title editor and actionState the action mode, which is reset by a delayed MSG_RESET.
 */
package com.evrarel.notes.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TagManageAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.ui.CheckToggleDrawable;
import com.evrarel.notes.ui.DoMoReLayout;
import com.evrarel.notes.ui.KeyWatcherEditText;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * tag management
 */
public class TagManageFragment extends BaseFragment implements ActionMode.Callback,
        View.OnClickListener, DoMoReLayout.OnSoftKeyboardListener,
        KeyWatcherEditText.KeyWatcher {

    /**
     * Builds the toggle drawable (white icon on the home_all_del_bg color) used as the add
     * button's background, and inflates the title view with its label, edit field and button. init
     * must call this before adding titleView to the toolbar.
     */
    public void initTitleBar() {
        Resources r = mDoMoActivity.getResources();
        int iconColor = ResourcesCompat.getColor(r, R.color.white, null);
        int wallColor = ResourcesCompat.getColor(r, R.color.home_all_del_bg, null);
        addButtonDrawable = new CheckToggleDrawable(mDoMoActivity, iconColor, wallColor);

        titleView = getLayoutInflater().inflate(R.layout.tag_manage_title_layout, null);
        editText = (KeyWatcherEditText) titleView.findViewById(R.id.tag_manage_edit);
        addButton = (ImageButton) titleView.findViewById(R.id.tag_manage_addBtn);
        titleText = (TextView) titleView.findViewById(R.id.tag_manage_title);
        addButton.setOnClickListener(this);
        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addButton.setBackgroundDrawable(addButtonDrawable);
        } else {
            addButton.setBackground(addButtonDrawable);
        }
        editText.setOnKeyWatcher(this);
    }


    /**
     * Shows the count as the action-mode title when a mode is open. Otherwise it does nothing.
     */
    public void setSelectedCount(int count) {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    /**
     * show keyboard
     *
     * @param editText
     */
    public void showKeyboard(EditText editText) {
        // Focusability is restored and focus requested before showSoftInput, because resetEditText
        // clears focus and the keyboard targets the focused field.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Built on the first confirmDeleteTag and reused for later tags.
     */
    private ConfirmDialog deleteTagDialog;
    /**
     * Holds the id of the tag awaiting single deletion. The one OK listener reads it at click
     * time, so a reused dialog deletes the latest tag, not the first.
     */
    private String pendingTag = "";

    /**
     * confirm delete action
     *
     * @param tagItem
     */
    public void confirmDeleteTag(TagItem tagItem) {
        // Stored before showing because the listener is built only once.
        pendingTag = tagItem.id;
        if (deleteTagDialog != null) {
            deleteTagDialog.setTitle(getDeleteMessage());
            deleteTagDialog.show();
        } else {
            deleteTagDialog = new ConfirmDialog(mDoMoActivity);
            deleteTagDialog.setTitle(getDeleteMessage());
            deleteTagDialog.setCancelable(true);
            deleteTagDialog.setCanceledOnTouchOutside(true);
            deleteTagDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs on a worker thread, and its reload ends in MSG_LOAD. The
                    // adapter's mode is reset to 0 right away.
                    new Thread(new TagTask(MSG_DELETE_ONE, pendingTag)).start();
                    tagAdapter.setMode(false, 0);
                    deleteTagDialog.dismiss();
                }
            });

            deleteTagDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTagDialog.dismiss();
                }
            });
            deleteTagDialog.show();
        }
    }


    /**
     * add tag
     *
     * @param tag
     */
    public void addTag(String tag) {
        // Runs the Tag query on the calling thread with an exact, bound match on _tag. With no
        // match, a new row is inserted (date in seconds, _recover 0, a random UUID) and its row id
        // becomes the tag id. With a match, that row's _recover is set to 0 and its _id reused.
        // Only the insert branch starts auto sync.
        String sql = "select * from Tag where _tag = ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{
                tag
        });
        if (!cursor.moveToFirst()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("_tag", tag);
            initialValues.put("_date", AppUtils.currentTimeSeconds());
            initialValues.put("_recover", 0);
            initialValues.put("_random_id", UUID.randomUUID().toString());
            long newId = DatabaseHelper.getDatabase().insert("Tag", null, initialValues); // 返回插入成功的行号
            prependTag(String.valueOf(newId), tag);
            RestoreService.startAutoSync(mActivity.getApplication());
        } else {
            String tagId = cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues recoverValues = new ContentValues();
            recoverValues.put("_recover", 0);
            DatabaseHelper.getDatabase().update("Tag", recoverValues, "_id = ?", new String[]{
                    tagId
            });
            prependTag(tagId, tag);
        }
        // The cursor is closed after either branch has read what it needs.
        cursor.close();
    }

    // insert a tag
    public void prependTag(String tagId, String tag) {
        // The new item gets "0" as its third field, and the list scrolls to position 0.
        tagAdapter.addTag(new TagItem(tagId, tag, "0"));
        tagList.scrollToPosition(0);
    }


    @Override
    public boolean onKey(EditText v, int keyCode) {
        // Enter toggles the drawable back and commits the text, like a second tap on the add
        // button. Returning true consumes the key, and other keys pass on.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            addButtonDrawable.toggle();
            finishTagEdit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear, case-sensitive scan using String.equals on the name, with no trimming. For example,
     * "Work" is found in ["Work"], but " Work" is not.
     */
    public boolean containsTag(List<TagItem> tags, String content) {
        int count = tags.size();
        for (int i = 0; i < count; i++) {
            if (content.equals(tags.get(i).name)) {
                return true;
            }
        }
        return false;
    }

    private ConfirmDialog deleteTagsDialog;

    /**
     * Built once and reused, with the title reset on each show. OK starts a MSG_DELETE task, and
     * its MSG_LOAD closes the action mode in ui.
     */
    public void confirmDeleteTags() {
        if (deleteTagsDialog != null) {
            deleteTagsDialog.setTitle(getDeleteTitle());
            deleteTagsDialog.show();
        } else {
            deleteTagsDialog = new ConfirmDialog(mDoMoActivity);
            deleteTagsDialog.setTitle(getDeleteTitle());
            deleteTagsDialog.setCancelable(true);
            deleteTagsDialog.setCanceledOnTouchOutside(true);
            deleteTagsDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Thread(new TagTask(MSG_DELETE)).start();

                }
            });
            deleteTagsDialog.setNegativeButton(android.R.string.cancel, null);
            deleteTagsDialog.show();
        }

    }

    public int getAdapterMode() {
        return tagAdapter.getMode();
    }


    public void setAdapterMode(int mode) {
        // Always passes true as the first argument along with the given mode.
        tagAdapter.setMode(true, mode);
    }

    public void commitRowEdit() {
        // Commits an in-row edit in the adapter with argument 1.
        tagAdapter.commitEdit(1);
    }

    /**
     * Clears the adapter's selection, then hides the keyboard.
     */
    public void clearSelection() {
        tagAdapter.clearSelection();
        hideKeyboard();
    }

    /**
     * cancel tag edit
     */
    public void cancelTagEdit() {
        // Acts only while the title editor is open. It discards the text, toggles the drawable
        // back and swaps the field for the label without adding a tag.
        if (editState == STATE_ON) {
            editState = STATE_OFF;
            editText.setText("");
            addButtonDrawable.toggle();
            editText.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            resetEditText(editText);
        }
    }

    public void resetEditText(EditText editText) {
        // Text and focus are cleared before the keyboard is hidden.
        editText.setText("");
        editText.clearFocus();
        // hide the keyboard
        hideKeyboard();
    }

    /**
     * Returns the same string as getDeleteMessage.
     */
    public String getDeleteTitle() {
        return mDoMoActivity.getString(R.string.del_dialog_title);
    }

    /**
     * Only the empty view changes. The list itself stays visible.
     */
    public void setEmptyVisible(int groupCount) {
        if (groupCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void sendRefreshBroadcast() {
        // Broadcasts the tag refresh action.
        Intent it = new Intent("com.evrarel.notes.activity.tag.refresh");
        mActivity.sendBroadcast(it);
    }


    public String getDeleteMessage() {
        return mDoMoActivity.getString(R.string.del_dialog_title);
    }

    // 0,none,1,action
    private int actionState = 0;
    /**
     * STATE_OFF (0) while the title label shows, STATE_ON (1) while the edit field shows.
     */
    private int editState = 0;

    public void startActionMode() {
        // Unlike the recover screen, there is no guard here. actionState stays 1 until MSG_RESET
        // arrives 500 ms after the mode is destroyed.
        actionState = 1;
        actionMode = mDoMoActivity.startSupportActionMode(this);
        mDoMoActivity.invalidateOptionsMenu();
    }

    public int getActionState() {
        return actionState;
    }

    public void finishTagEdit() {
        String content = editText.getText().toString();
        // Text that strips to nothing adds no tag. A name already in the loaded list shows a
        // toast. In either case, and after a successful add, the editor closes and editState
        // returns to STATE_OFF.
        if (!TextUtils.isEmpty(AppUtils.stripWhitespace(content))) {
            if (containsTag(tags, content)) {
                AppUtils.showToast(mDoMoActivity, R.string.tag_repeat);
            } else {
                addTag(content);
            }
        }
        resetEditText(editText);
        editText.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        editState = STATE_OFF;
    }


    /**
     * hide keyboard
     */
    public void hideKeyboard() {
        // A focused view is needed for its window token, and inputMethod is null until init runs.
        // Without both, nothing is hidden.
        if (mDoMoActivity.getCurrentFocus() != null && inputMethod != null) {
            if (inputMethod.isActive()) {
                inputMethod.hideSoftInputFromWindow(mDoMoActivity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public int getEditState() {
        return editState;
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inputMethod is fetched and initTitleBar run before the title view is added to the
        // toolbar.
        rootView = inflater.inflate(R.layout.tag_manage_fragment, null);
        keyboardLayout = (DoMoReLayout) findViewById(R.id.tag_manage_layout);
        tagList = (RecyclerView) findViewById(R.id.tag_manage_recyclerview);
        emptyView = (RelativeLayout) findViewById(R.id.tagNull);
        inputMethod = (InputMethodManager) mDoMoActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        initTitleBar();
        mDoMoActivity.toolbar.addView(titleView);
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);
        tagList.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
        tagList.setHasFixedSize(true);
        tagList.setPadding(0, AppUtils.getActionBarHeight(mDoMoActivity), 0, 0);
        // The adapter starts with an empty list so the RecyclerView is attached at once. The
        // worker later replaces tags, and ui passes the new list through setTags.
        tags = new ArrayList<>();
        tagAdapter = new TagManageAdapter(mDoMoActivity, this, tags);
        tagList.setAdapter(tagAdapter);
        new Thread(new TagTask(MSG_LOAD)).start();
        keyboardLayout.setOnSoftKeyboardListener(this);// set soft keyboard Listener
    }


    /**
     * Runs off the UI thread. Every branch reassigns the shared tags from getTags(1, 1) and posts
     * MSG_LOAD, and both deletion branches start auto sync first.
     */
    class TagTask implements Runnable {
        int action;
        String tag;

        public TagTask(int action) {
            super();
            this.action = action;
        }

        public TagTask(int action, String tag) {
            super();
            this.action = action;
            this.tag = tag;
        }

        @Override
        public void run() {
            switch (action) {
                case MSG_LOAD:
                    tags = NoteRepository.getTags(1, 1);
                    mHandler.sendEmptyMessage(MSG_LOAD);
                    break;
                case MSG_DELETE:
                    // Deletes each item in the current list whose selected flag is 1, by id.
                    int size = tags.size();
                    for (int i = 0; i < size; i++) {
                        TagItem item = tags.get(i);
                        if (1 == item.selected) {
                            NoteRepository.deleteTag(item.id);
                        }
                    }
                    RestoreService.startAutoSync(mActivity.getApplication());
                    tags = NoteRepository.getTags(1, 1);
                    mHandler.sendEmptyMessage(MSG_LOAD);
                    break;
                case MSG_DELETE_ONE:
                    // tag holds the id passed from pendingTag.
                    NoteRepository.deleteTag(tag);
                    RestoreService.startAutoSync(mActivity.getApplication());
                    tags = NoteRepository.getTags(1, 1);
                    mHandler.sendEmptyMessage(MSG_LOAD);
                    break;

            }
        }
    }

    // actions
    private final int MSG_LOAD = 1;
    private final int MSG_DELETE = 2;
    /**
     * Posted 500 ms after an action mode ends, and only resets actionState.
     */
    private final int MSG_RESET = 3;
    private final int MSG_DELETE_ONE = 4;
    /**
     * Used for editState. MSG_RESET also writes STATE_OFF (0) into actionState, which matches the
     * "none" value.
     */
    private final int STATE_ON = 1;
    private final int STATE_OFF = 0;


    // tag manage list views
    private List<TagItem> tags;
    /**
     * Created in init before the first load, so it is never null afterwards.
     */
    private TagManageAdapter tagAdapter;

    // UI
    private RecyclerView tagList;
    private View titleView;
    private TextView titleText;
    private RelativeLayout emptyView;
    private ImageButton addButton;
    private KeyWatcherEditText editText;
    private DoMoReLayout keyboardLayout;
    private ActionMode actionMode;
    private CheckToggleDrawable addButtonDrawable;
    /**
     * Set in init. hideKeyboard checks it for null.
     */
    private InputMethodManager inputMethod = null;

    @Override
    public void onResume() {
        super.onResume();
        // Tells the hosting activity that this fragment has resumed.
        mDoMoActivity.onFragmentResumed();
    }

    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater menuInflater) {
        super.onCreateCustomOptionsMenus(menu, menuInflater);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Inflates a single delete item. Unlike the recover screen, the menu is not kept.
        actionMode.getMenuInflater().inflate(R.menu.home_del_actionbar, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.home_delete_note) {
            // Asks for confirmation only when at least one tag is selected. Otherwise only a toast
            // is shown.
            if (tagAdapter.getSelectedCount() > 0) {
                confirmDeleteTags();
            } else {
                AppUtils.showToast(mDoMoActivity, R.string.recover_note_null);
            }
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clears the selection and sets the adapter mode to 0. actionState is reset later by
        // MSG_RESET, 500 ms on.
        if (tagAdapter != null) {
            tagAdapter.clearSelection();
            tagAdapter.setMode(true, 0);
        }
        mHandler.sendEmptyMessageDelayed(MSG_RESET, 500);
    }

    @Override
    public void onClick(View v) {
        // Each tap toggles the drawable. A pending in-row edit (mode other than 0) is committed
        // and the mode set to 0 before the title editor changes. Starting from STATE_OFF, the
        // field and keyboard are shown and editState becomes 1. The next tap goes to
        // finishTagEdit.
        super.onClick(v);
        addButtonDrawable.toggle();
        if (tagAdapter.getMode() != 0) {
            tagAdapter.commitEdit(1);
            tagAdapter.setMode(true, 0);
        }
        if (editState == STATE_OFF) {
            titleText.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            showKeyboard(editText);
            editState = STATE_ON;
        } else {
            finishTagEdit();
        }

    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
        // When the keyboard closes during an in-row edit (mode 1), the edit is committed, the mode
        // set to 0, the selection cleared and the keyboard hidden.
        if (getAdapterMode() == 1) {
            commitRowEdit();
            setAdapterMode(0);
            this.clearSelection();
        }
    }

    @Override
    public void ui(int action, Message msg) {
        // Switches on the action argument. MSG_LOAD closes any open action mode before the adapter
        // gets the freshly loaded list, and then shows the empty view when the list has 0 tags.
        switch (action) {
            case MSG_LOAD:
                if (actionMode != null) {
                    actionMode.finish();
                }
                tagAdapter.setTags(tags);
                if (tags.size() == 0) {
                    this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    this.emptyView.setVisibility(View.GONE);
                }
                break;
            case MSG_RESET:
                actionState = STATE_OFF;
                break;
        }
    }

}
