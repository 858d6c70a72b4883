/*
 * Drives a tag management list in which a tag can be renamed inline, offered for deletion by
 * committing an empty name, or picked together with others through checkboxes. The adapter keeps
 * the mode, editing position, editing text and cursor, and its view holders share that state:
 * their click, long-click, key and checkbox handlers change it and refresh rows so
 * onBindViewHolder redraws each row for the current mode. Renames are written to the Tag table and
 * followed by an auto-sync start. Deletion, duplicate checks, action mode and keyboard hiding go
 * to the owning fragment. startEditing must run before commitEdit, which reads the tag it
 * recorded.
 */
package com.evrarel.notes.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrarel.frame.util.KeyboardUtils;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.TagManageFragment;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.ui.KeyWatcherEditText;
import com.evrarel.notes.util.AppUtils;

import java.util.List;

/**
 *标签适配器
 *
 */
public class TagManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Owning fragment; it receives selection counts, delete confirmations, duplicate-name checks
     * and action-mode and keyboard requests.
     */
    private TagManageFragment callback;
    private List<TagItem> tags;    //标签集合
    /**
     * Number of tags flagged selected in multi-select mode; toggleSelection moves it by one,
     * clearSelection zeroes it, and getSelectedCount clamps it whenever it is read.
     */
    private int selectedCount = 0;
    private LayoutInflater inflater;

    /**
     * Field of the row being edited, held only until the delayed focus message runs and then
     * cleared.
     */
    private EditText editText = null;
    /**
     * Cursor offset restored into the edit field on each bind; it is set to the name's length when
     * editing starts and updated on every text change.
     */
    private int cursorPosition = 0;
    /**
     * Tag being renamed; commitEdit dereferences it, so startEditing must have set it first.
     */
    private TagItem editingTag;

    private int editingPosition = -1;//编辑位置
    /**
     * Kept in the adapter rather than the view, so a rebind or recycled holder still shows what
     * was typed.
     */
    private String editingText = "";    //编辑中的标签名称

    private final int defaultMode = 1;
    /**
     * 0 hides checkboxes, 1 shows the inline editor for the tag carrying the selected flag, and 2
     * shows checkboxes for multi-select.
     */
    private int mode = Constants.ADAPTER_NORMAL;    //列表状态，正常的、选中的、选择的


    /**
     * The list is kept by reference, not copied, so inserts made through addTag change the
     * caller's list too.
     */
    public TagManageAdapter(Context context, TagManageFragment fragment, List<TagItem> tags) {
        super();
        this.context = context;
        this.tags = tags;
        this.callback = fragment;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does nothing unless a rename is in progress and the bound row is the edited one. It then
     * stores the field and replaces any pending focus message with one due 500 ms later, so
     * repeated binds of that row lead to a single focus request.
     */
    private void requestFocusAt(int position, EditText editText) {
        if (editingPosition == -1) return;
        if (position == editingPosition) {
            this.editText = editText;
            focusHandler.removeMessages(1);
            focusHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * Returns to normal mode with no row being edited; it neither refreshes rows nor clears
     * editingTag, so callers follow it with a notify call.
     */
    public void resetEditState() {
        mode = Constants.ADAPTER_NORMAL;
        editingPosition = -1;
        cursorPosition = 0;
    }

    /**
     * Finishes an inline rename using editingText. Direction 0 comes from the Enter key or the OK
     * button, and direction 1 from tapping another row mid-edit. Only direction 0 asks to delete
     * an emptied tag or shows the duplicate toast. Example: editing "work" to "   " with direction
     * 0 hands the tag to confirmDeleteTag, while direction 1 just leaves "work" unchanged.
     */
    public void commitEdit(int direction) {


        String text = editingText;
        // With the flag cleared, this tag no longer meets the editor condition in onBindViewHolder
        // on its next bind.
        editingTag.selected = Constants.UN_SELECTED;

        // A name that is empty after stripping whitespace is never saved.
        if (TextUtils.isEmpty(AppUtils.stripWhitespace(text))) {
            if (direction == 0) {
                // The fragment decides on the deletion; here only the editing position and cursor
                // are cleared, and no row is refreshed.
                callback.confirmDeleteTag(editingTag);
                editingPosition = -1;
                cursorPosition = 0;
            } else {

                resetEditState();
                // Rebinds every row so the former editor row shows its plain name again.
                notifyItemRangeChanged(0, tags.size());
            }
            return;
        }

        // 重命名
        if (text.equals(editingTag.name)) {

            // Unchanged name: nothing is written and editing just ends.
            resetEditState();
            notifyItemRangeChanged(0, tags.size());
        } else {
            // Only a name that containsTag does not find in the current list is written to the
            // database and copied into the in-memory tag.
            if (!callback.containsTag(tags,text)) {

                renameTag(editingTag.id, text);
                // The database update does not touch the TagItem, so the new name is copied here
                // for the next bind.
                editingTag.name = text;
                resetEditState();
                notifyItemRangeChanged(0, tags.size());
            } else {

                // Duplicate name: the old name stays, and the toast appears only for an explicit
                // commit, not when editing moves to another row.
                if (direction == 0) {
                    AppUtils.showToast(context, R.string.tag_repeat);
                }
                resetEditState();
                notifyItemRangeChanged(0, tags.size());
            }
        }
    }

    /**
     * Handles focus requests on the thread that created the adapter; message code 1, which
     * requestFocusAt sends, equals ADAPTER_ADDING.
     */
    private Handler focusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // The field reference is dropped after use, so a later message with no new
            // requestFocusAt does nothing.
            if (message.what == Constants.ADAPTER_ADDING && null != editText) {
                focusEditText(context, editText);
                editText = null;
            }
        }
    };

    /**
     * Makes the field focusable in touch mode as well, so requestFocus from code can take effect,
     * then opens the soft keyboard for it; a null field is ignored.
     */
    public void focusEditText(Context context, EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            KeyboardUtils.showKeyboard(context, editText);
        }
    }

    /**
     * Puts the new tag at the top and reports the new size to the fragment for its empty view. It
     * then rebinds every row, because each holder keeps the position it was bound with, and all of
     * those shift by one after the insert.
     */
    public void addTag(TagItem tagItem) {
        tags.add(0, tagItem);

        notifyItemInserted(0);
        callback.setEmptyVisible(tags.size());
        notifyItemRangeChanged(0, tags.size());
    }

    /**
     * Sets the _tag column of the Tag row whose _id matches, then starts an auto sync; updating
     * the in-memory TagItem is left to the caller.
     */
    public void renameTag(String tagId, String newName) {
        ContentValues values = new ContentValues();
        values.put("_tag", newName);

        DatabaseHelper.getDatabase().update("Tag", values, "_id = ?", new String[]{tagId});
        RestoreService.startAutoSync(context);
    }

    /**
     * Uses the given list itself from now on and redraws every row.
     */
    public void setTags(List<TagItem> tags) {
        this.tags = tags;

        notifyDataSetChanged();
    }

    /**
     * With flag false the mode changes without a redraw, so rows keep their old look until the
     * next refresh.
     */
    public void setMode(boolean flag, int mode) {
        this.mode = mode;

        if (flag) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clamps the counter into 0..tags.size() and stores the clamped value; for example, a count of
     * 5 after the list shrank to 3 tags is returned and kept as 3.
     */
    public int getSelectedCount() {
        if (selectedCount < 0) {
            selectedCount = 0;
        } else if (selectedCount > tags.size()) {
            selectedCount = tags.size();
        }
        return selectedCount;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Unflags every tag and zeroes the counter together so the two agree, then redraws all rows.
     */
    public void clearSelection() {
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            tags.get(i).selected = Constants.UN_SELECTED;
        }
        selectedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each row binds to one of three looks: the inline editor, a plain name with a checkbox,
        // or a plain name alone.
        TagViewHolder tagViewHolder = (TagViewHolder) holder;
        TagItem tagItem = tags.get(position);

        // The holder keeps this position, and its click, long-click and checkbox handlers use it
        // rather than asking the RecyclerView.
        tagViewHolder.bind(position, tagItem);
        tagViewHolder.nameView.setText(tagItem.name);

        // The editor shows only when the adapter is in rename mode and this tag carries the
        // selected flag, which startEditing sets and commitEdit clears.
        if (mode == Constants.ADAPTER_SELECTED && Constants.SELECTED == tagItem.selected) {
            //设置标签为编辑状态
            tagViewHolder.editLayout.setVisibility(View.VISIBLE);
            tagViewHolder.normalLayout.setVisibility(View.GONE);
            requestFocusAt(position, tagViewHolder.editField);
            // setText fires this holder's afterTextChanged, which writes the same text back into
            // editingText and sets cursorPosition to its length, so the cursor lands at the end.
            tagViewHolder.editField.setText(editingText);
            tagViewHolder.editField.setSelection(cursorPosition);
        } else {
            //设置标签为非编辑状态
            tagViewHolder.editLayout.setVisibility(View.GONE);
            tagViewHolder.normalLayout.setVisibility(View.VISIBLE);

            if (mode == Constants.ADAPTER_NORMAL) {
                tagViewHolder.checkBox.setVisibility(View.GONE);
            } else if (mode == Constants.ADAPTER_EDITING) {
                tagViewHolder.checkBox.setVisibility(View.VISIBLE);//复选框可见
                // The listener is detached while the box is set from the tag's flag, so rebinding
                // a recycled holder does not run toggleSelection and shift the count.
                tagViewHolder.checkBox.setOnCheckedChangeListener(null);
                if (Constants.SELECTED == tagItem.selected) {
                    tagViewHolder.checkBox.setChecked(true);
                } else {
                    tagViewHolder.checkBox.setChecked(false);
                }
                tagViewHolder.checkBox.setOnCheckedChangeListener(tagViewHolder);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout; onBindViewHolder picks the look for the mode through
        // visibility.
        TagViewHolder viewHolder = new TagViewHolder(inflater.inflate(R.layout.tag_manage_item, parent, false));
        LollipopDrawablesCompat.setBackground(viewHolder.itemView, R.drawable.ripple_background_demo, null, true);
        return viewHolder;
    }

    /**
     * One holder listens for the row, its OK button, its edit field and its checkbox, so each
     * event reaches the adapter state through the position and tag saved by bind.
     */
    class TagViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, KeyWatcherEditText.KeyWatcher {


        public TextView nameView;//标签名称
        public KeyWatcherEditText editField;//编辑区
        public ViewGroup editLayout;//编辑状态布局
        public ViewGroup normalLayout;//非编辑状态布局
        public int position;
        public ImageButton okButton;//确定按钮
        public CheckBox checkBox;    //复选框
        public TagItem tag;


        public TagViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tag_manage_text);
            editLayout = (ViewGroup) itemView.findViewById(R.id.tag_manage_edit_layout);
            normalLayout = (ViewGroup) itemView.findViewById(R.id.tag_manage_normal_layout);
            editField = (KeyWatcherEditText) itemView.findViewById(R.id.tag_manage_edit);
            okButton = (ImageButton) itemView.findViewById(R.id.tag_manage_edit_ok);
            checkBox = (CheckBox) itemView.findViewById(R.id.tag_manage_check);
            // Listeners are attached once per holder and read the position and tag from the latest
            // bind.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            okButton.setOnClickListener(this);
            editField.setOnKeyWatcher(this);
            editField.setOnFocusChangeListener(this);
            editField.addTextChangedListener(this);
        }

        /**
         * Flips the tag's flag and moves the counter by one, reports the clamped count to the
         * fragment, and redraws all rows so the checkboxes match.
         */
        private void toggleSelection(TagItem tagItem) {
            if (tagItem.selected == Constants.UN_SELECTED) {
                tagItem.selected = Constants.SELECTED;

                selectedCount++;
            } else {
                tagItem.selected = Constants.UN_SELECTED;

                selectedCount--;
            }
            callback.setSelectedCount(getSelectedCount());
            notifyDataSetChanged();
        }

        /**
         * Turns this row into the inline editor. It flags its tag, records it as the editing tag
         * and position, switches to rename mode and seeds the text with the current name, with the
         * cursor at its end (4 for "home").
         */
        public void startEditing() {
            tag.selected = Constants.SELECTED;    //选择状态
            editingTag = tag;
            editingPosition = position;
            mode = Constants.ADAPTER_SELECTED;
            editingText = tag.name;
            cursorPosition = tag.name.length();

            // Rebinding this row shows the editor and, through requestFocusAt, schedules focus and
            // the keyboard.
            notifyItemChanged(editingPosition);

        }

        /**
         * Called from every bind, so the listeners act on the row this holder currently shows.
         */
        public void bind(int position, TagItem tagItem) {
            this.position = position;
            this.tag = tagItem;
        }

        @Override
        public void afterTextChanged(Editable edit) {
            // Keeps the typed text in the adapter, so commitEdit and any rebind of the editor see
            // it even after the holder is recycled.
            editingText = edit.toString();
            cursorPosition = edit.length();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Enter commits the rename as an explicit commit (direction 0), hides the keyboard and
         * consumes the key; other keys return false and pass on.
         */
        @Override
        public boolean onKey(EditText v, int keyCode) {
            boolean ret = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {//点击回车键
                commitEdit(0);
                callback.hideKeyboard();
                ret = true;
            }
            return ret;
        }


        /**
         * Acts only in multi-select mode, reading the tag from the list at the position saved by
         * bind.
         */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (mode == Constants.ADAPTER_EDITING) {
                TagItem tagItem = tags.get(position);
                toggleSelection(tagItem);
            }
        }

        /**
         * The OK button commits the rename. In multi-select, a row tap toggles its tag only while
         * the fragment's action state is EDIT_ADD_AND_DEL. In rename mode, tapping another row
         * commits the current edit quietly and starts editing the tapped one; tapping the edited
         * row does nothing. In normal mode, a tap either cancels the fragment's add/delete edit or
         * starts a rename.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tag_manage_edit_ok) {
                commitEdit(0);
                callback.hideKeyboard();
            } else if (mode == Constants.ADAPTER_EDITING) {    // 多选
                if (callback.getActionState() == Constants.EDIT_ADD_AND_DEL) {
                    if (tag != null) {
                        toggleSelection(tag);
                    }
                }
            } else if (mode == Constants.ADAPTER_SELECTED) {
                if (editingPosition != position) {
                    // With direction 1, an empty or duplicate name is simply dropped here, with no
                    // delete prompt or toast, before the tapped row takes over.
                    commitEdit(1);
                    startEditing();
                }
            } else if (mode == Constants.ADAPTER_NORMAL) {
                //处于非编辑状态
                if (callback.getEditState() == Constants.EDIT_ADD_AND_DEL) {
                    callback.cancelTagEdit();
                } else {
                    startEditing();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Any pending add/delete edit in the fragment is cancelled on every long press, before
            // the mode check below.
            if (callback.getEditState() == Constants.EDIT_ADD_AND_DEL) {
                callback.cancelTagEdit();
            }

            // A long press enters multi-select and selects the pressed tag; that one is consumed, so
            // no click on release unselects it. Returning false leaves any other long press
            // unconsumed, so the platform may also deliver a click on release.
            if (mode == Constants.ADAPTER_NORMAL && callback.getActionState() == Constants.EDIT_NORMAL) {
                mode = Constants.ADAPTER_EDITING;
                callback.startActionMode();
                TagItem tagItem = tags.get(position);
                toggleSelection(tagItem);
                return true;
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    }

    /**
     * Integer codes for the adapter mode, the per-tag selected flag and the fragment's edit and
     * action states; ADAPTER_ADDING shares the value 1 with ADAPTER_SELECTED and serves as the
     * focus message code.
     */
    private class Constants {
        public static final int ADAPTER_ADDING = 1;
        public static final int ADAPTER_NORMAL = 0;
        public static final int ADAPTER_SELECTED = 1;
        public static final int ADAPTER_EDITING = 2;
        public static final int UN_SELECTED = 0;
        public static final int SELECTED = 1;
        public static final int EDIT_NORMAL = 0;
        public static final int EDIT_ADD_AND_DEL = 1;

    }

}
