/*
 * Hosts a NoteEditFragment next to a right-hand drawer that lists tags the user can pick for the
 * note being edited. The add button switches editState between showing the tag title (0) and
 * showing an input (1). Enter, a second tap or closing the drawer saves the text: a known name is
 * selected again, and a new one is inserted into the Tag table and added to the adapter. A layout
 * listener treats a height change larger than a third of the screen as the soft keyboard appearing
 * or going away. Back and home presses are sent to the fragment according to its photo, search and
 * panel states.
 */
package com.evrarel.notes.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrarel.frame.BaseActivity;
import com.evrarel.frame.log.Logger;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TagSelectAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.ui.CheckToggleDrawable;
import com.evrarel.notes.ui.KeyWatcherEditText;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditActivity extends BaseActivity implements
        DrawerLayout.DrawerListener, View.OnClickListener, View.OnLayoutChangeListener, KeyWatcherEditText.KeyWatcher {
    private NoteEditFragment fragment = null;
    private List<Integer> selectedPositions;
    private List<TagItem> tagList;
    private LinearLayout tagTitleLayout;
    private LinearLayout tagClickLayout;
    private KeyWatcherEditText tagEditText;
    private RecyclerView tagRecyclerView;
    private TagSelectAdapter tagAdapter = null;
    private CheckToggleDrawable tagMenuDrawable;
    private ImageButton addTagButton;
    /**
     * 0 means the tag title is visible, and 1 means the tag input is visible and waiting for text.
     */
    private int editState = 0;
    private boolean keyboardShown = false;
    /**
     * Set once in onCreate from the display height. keyboardThreshold is a third of it, for
     * example 1920 / 3 = 640 px.
     */
    private int screenHeight = 0;
    /**
     * 80% of the screen width, for example 0.8 * 1080 = 864 px, used as the drawer's minimum
     * width.
     */
    private int drawerWidth = 0;
    private View translationLayout;
    public DrawerLayout drawerLayout;
    private int keyboardThreshold = 0;

    /**
     * @return Return the tag adapter.
     */
    public TagSelectAdapter getTagAdapter() {
        return tagAdapter;
    }

    /**
     * Refresh the tags of the fragment.
     */
    public void resetFragmentState() {
        // Only marks the hosted note as needing a save. It does not reload any tags.
        fragment.markSaveRequired();
    }

    /**
     * Refresh the fragment list view.
     */
    public void refreshFragmentList() {
        fragment.refreshList();
    }

    /**
     * @return A tag list, save current selected tags.
     */
    public List<TagItem> getSelectedTags() {
        TagItem tagItem;
        List<TagItem> tagItems = new ArrayList<>();

        if (getTagAdapter() != null) {
            tagList = getTagItems();
            int size = tagList.size();
            for (int i = 0; i < size; i++) {
                tagItem = tagList.get(i);
                if (tagItem.selected == 1) {
                    tagItems.add(tagItem);
                } else {
                    if ((tagItem.attached == 1) && (tagItem.selected == 0)) {
                        NoteRepository.updateTagState(tagItem.id,
                                fragment.getNoteId(), 1);
                    }
                }
            }
        }

        return tagItems;
    }

    /**
     * Add a tag item from the edit text view, and will refresh tag list view.
     */
    public void addTagFromInput() {
        // tagList is pointed at the adapter's list, so selectExistingTag and insertItem below
        // change the same data the drawer shows.
        tagList = tagAdapter.getTags();
        String tag = tagEditText.getText().toString();
        String trimTag = AppUtils.stripWhitespace(tag);
        // The stripped text only decides whether to go on. The raw text, including any surrounding
        // spaces, is what gets compared and stored.
        if (!TextUtils.isEmpty(trimTag)) {
            if (selectExistingTag(tagList, tag)) {
                AppUtils.showToast(this, R.string.tag_repeat);
            } else {
                insertTagIfMissing(tag);
                fragment.markSaveRequired();
            }
        }

        // Runs even for empty or duplicate input, so every path returns to the title view with
        // editState 0.
        clearInput(tagEditText);
        tagTitleLayout.setVisibility(View.VISIBLE);
        tagEditText.setVisibility(View.GONE);
        editState = 0;
    }

    @Override
    public View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_edit, null);
    }

    /**
     * Shows a soft keyboard.
     *
     * @param editText EditText for soft input.
     */
    public void showKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    public void insertTagItem(String tagKey, String tagName) {
        // The database row id, passed in as a string, becomes the item's key.
        TagItem tagItem = new TagItem(2,tagName,tagKey, 1, -1);
        tagAdapter.addTag(tagItem);
        // Scrolls to the top, then checks the limit with what = 0, so the user sees a toast if
        // this tag brings the selection to six.
        tagRecyclerView.scrollToPosition(0);
        updateAddTagVisibility(tagList, 0);
    }

    /**
     * Set the tag item list.
     *
     * @param tagList List of tag items.
     */
    public void setTagList(List<TagItem> tagList) {
        this.tagList = tagList;
        // A new adapter is created only when tagRecyclerView is null. Otherwise the existing
        // adapter is reused and gets the new list.
        if (tagRecyclerView == null) {
            tagAdapter = new TagSelectAdapter(this, this, this.tagList);
        }
        tagRecyclerView.setAdapter(tagAdapter);
        tagAdapter.setTags(tagList);
    }

    /**
     * Lock the drawer.
     *
     * @param isDrawerLocked True: Lock the Drawer, false: UnLock the Drawer.
     */
    public void setDrawerLocked(boolean isDrawerLocked) {
        if (isDrawerLocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public boolean onKey(EditText editText, int keyCode) {
        boolean isHandle = false;
        // Only Enter while the input is open counts. Returning true consumes the key, so the
        // EditText does not also add a line break.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                && editState == 1) {
            // The drawable is toggled before the commit so the button icon matches editState going
            // back to 0.
            tagMenuDrawable.toggle();
            addTagFromInput();
            isHandle = true;
        }
        return isHandle;
    }

    /**
     * Update the visibility of the add tag button.
     *
     * @param tagList List of tag item.
     * @param what    0: show a prompt when the limit is reached.
     * @return True if six tags are checked.
     */
    public boolean updateAddTagVisibility(List<TagItem> tagList, int what) {
        boolean result = false;
        // Counting stops at six. For example, seven selected tags still give 6, and the button is
        // hidden. Five selected tags leave it visible.
        int checkedCount = 0;
        int size = tagList.size();
        for (int i = 0; i < size; i++) {
            TagItem tagItem = tagList.get(i);
            if (tagItem.selected == 1)
                checkedCount++;
            if (checkedCount == 6)
                break;
        }
        if (checkedCount == 6) {
            addTagButton.setVisibility(View.GONE);

            if (what == 0) {
                AppUtils.showToast(this, R.string.tag_prompt);
            }
            result = true;
        } else {
            addTagButton.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Mark the tag if it's exist.
     *
     * @param tagList List of tag item.
     * @param tag     The tag value.
     * @return True if the tag already exists.
     */
    public boolean selectExistingTag(List<TagItem> tagList, String tag) {
        boolean isExisted = false;
        int size = tagList.size();
        for (int i = 0; i < size; i++) {
            String tagCurrent = tagList.get(i).name;
            // A case-sensitive exact match, and only the first matching item is used. An item that
            // is already selected is left as it is, but the method still reports it as existing.
            if (tag.equals(tagCurrent)) {
                isExisted = true;
                if (tagList.get(i).selected == 0) {
                    tagList.get(i).selected = 1;
                    // Refreshes the adapter from the field this.tagList, not the parameter. In
                    // addTagFromInput the two point to the same list.
                    tagAdapter.setTags(this.tagList);
                }
                break;
            }
        }
        return isExisted;
    }

    /**
     * Clear the input edit text and its focus.
     *
     * @param editText The EditText of the input.
     */
    public void clearInput(EditText editText) {
        editText.setText("");
        editText.clearFocus();
        // Also refreshes the fragment's list, so clearing the input reloads that list as well.
        fragment.refreshList();
    }

    public void insertTagIfMissing(String tag) {
        // Looks up the Tag table by exact name. When a row already exists, nothing is inserted and
        // the drawer list is not changed.
        String sql = "select * from Tag where _tag = ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{tag});
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("_tag", tag);
            // Stored in seconds, with _recover 0 and a new random UUID as the row's unique id.
            values.put("_date", AppUtils.currentTimeSeconds());
            values.put("_recover", 0);
            values.put("_random_id", UUID.randomUUID().toString());
            long id = DatabaseHelper.getDatabase().insert("Tag", null, values);
            insertTagItem(String.valueOf(id), tag);
        }
        // Closed on both paths, after any insert.
        cursor.close();
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The drawable is toggled on both branches so the icon follows the switch between title
        // and input.
        switch (v.getId()) {
            case R.id.edit_add_tag:
                tagMenuDrawable.toggle();
                if (editState == 0) {
                    tagEditText.setVisibility(View.VISIBLE);
                    tagTitleLayout.setVisibility(View.GONE);
                    showKeyboard(tagEditText);
                    editState = 1;
                } else {
                    addTagFromInput();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);

        fragment = new NoteEditFragment();
        // Arguments are set only when the starting intent has extras.
        if (getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
        }
        showFragment(fragment);

        tagRecyclerView = (RecyclerView) findViewById(R.id.edit_tag_recyclerview);
        translationLayout = findViewById(R.id.translation_layout);
        tagClickLayout = (LinearLayout) findViewById(R.id.tag_click_layout);
        tagTitleLayout = (LinearLayout) findViewById(R.id.edit_tag_title);
        drawerLayout = (DrawerLayout) findViewById(R.id.tag_menu_layout);
        tagEditText = (KeyWatcherEditText) findViewById(R.id.edittext_add_tag);
        initAddTagButton();

        // Views are looked up and wired only after the fragment is shown. initAddTagButton must
        // run before addTagButton gets its click listener.
        tagRecyclerView.setHasFixedSize(true);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        tagList = new ArrayList<>();
        selectedPositions = new ArrayList<>();
        // Height in pixels at startup. The threshold is not recalculated when the screen rotates.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight(); //得到屏幕高度
        keyboardThreshold = screenHeight / 3;
        drawerWidth = (int) (0.8 * AppUtils.getScreenWidth(this));
        drawerLayout.setMinimumWidth(drawerWidth);
        addTagButton.setOnClickListener(this);
        drawerLayout.addDrawerListener(this);
        // A transparent scrim and no elevation, so while the drawer opens, the content moves
        // sideways through onDrawerSlide and is not dimmed.
        drawerLayout.setScrimColor(0);
        drawerLayout.setDrawerElevation(0);
        tagAdapter = new TagSelectAdapter(this, this, tagList);
        tagRecyclerView.setAdapter(tagAdapter);
        tagEditText.setOnKeyWatcher(this);

        translationLayout.addOnLayoutChangeListener(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing the drawer while the input is open saves the typed text, just as Enter does.
        if (editState == 1) {
            tagMenuDrawable.toggle();
            addTagFromInput();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        refreshFragmentList();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The offset goes from 0 to 1. For example, 0.5 with a 200 px tagClickLayout moves the
        // content 100 px to the left.
        ViewCompat.setTranslationX(translationLayout, -slideOffset * tagClickLayout.getWidth());
    }

    @Override
    public void onDrawerStateChanged(int state) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        // Only the first back event goes into the chain. Repeated back events and other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Priority order: close the photo, leave search, close the drawer, end the selection
            // (panel state 2), and only then run the fragment's own back handling.
            if (fragment.isPhotoShowing() == 1) {
                fragment.finishActionMode();
            } else if (fragment.getSearchMode() == 1) {
                fragment.exitSearch(true);
            } else if (isDrawerOpen()) {
                closeDrawer();
            } else if (fragment.getPanelState() == 2) {
                fragment.endSelection();
            } else {
                fragment.handleBack();
            }
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A height change of more than a third of the screen means the soft keyboard was shown or hidden
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold)) {
            Logger.log("!!>>>>>>>>", "弹起");
            // Only the appearing case notifies the fragment. Disappearing only updates the flag.
            fragment.onKeyboardShown();
            keyboardShown = true;
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardThreshold)) {
            Logger.log("!!>>>>>>>>", "收起");
            keyboardShown = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Same order as back in onKeyDown, but without the photo and drawer checks.
            if (fragment.getSearchMode() == 1) {
                fragment.exitSearch(true);
            } else if (fragment.getPanelState() == 2) {
                fragment.endSelection();
            } else {
                fragment.handleBack();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void initAddTagButton() {
        tagMenuDrawable = new CheckToggleDrawable(this, ResourcesCompat.getColor(getResources(), R.color.left_add_tag_color, null), ResourcesCompat.getColor(getResources(), R.color.editTagMenu, null));
        addTagButton = (ImageButton) findViewById(R.id.edit_add_tag);
        // View.setBackground exists only from API 16 on, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addTagButton.setBackgroundDrawable(tagMenuDrawable);
        } else {
            addTagButton.setBackground(tagMenuDrawable);
        }
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public boolean isDrawerOpen() {
        // The tag drawer is on the right-hand side, so all drawer calls use Gravity.RIGHT.
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public List<TagItem> getTagItems() {
        return tagAdapter.getTags();
    }
}
