/*
 * Backs the trash list, where a row opens its note or, in selection mode, flips its checked flag.
 * A running selectedCount follows checkbox toggles, long presses and selectAll. getSelectedCount
 * clamps it against the list size, and it feeds the host fragment's title. deleteSelectedNotes
 * writes recover state 2 for the checked notes and drops them from the list at once.
 * purgeSelectedAsync instead gives them to a DeleteTask thread that may collect drive ids, writes
 * recover state 1 and posts back through the handler. The handler starts RestoreService with the
 * ids and removes the notes on the adapter's own thread.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader.ImageLoadCallback;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.RecoverNoteFragment;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * note列表adapter
 *
 * **/
public class TrashNoteAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Message codes for the handler: DeleteTask posts restoreWhat with the drive ids it collected,
     * then updateWhat once the list has changed.
     */
    private final int restoreWhat = 1;
    private final int updateWhat = 2;
    private Context context;
    private List<NoteItem> notes;
    private LayoutInflater inflater;
    /**
     * The host fragment. It reports the action state and receives the title count, the empty-view
     * updates and the request to start selection mode.
     */
    private RecoverNoteFragment listener;
    private Resources resources;
    private ImageLoadCallback imageCache;
    /**
     * Both widths are computed once in the constructor and passed to NoteViewBinder on every bind.
     */
    private int cardWidth = 0;
    private int screenWidth = 0;
    /**
     * Given bounds equal to its intrinsic size, because a drawable inside an image span draws only
     * within its bounds.
     */
    private Drawable defaultIcon;
    private AppUtils.CenteredImageSpan iconHolder;
    /**
     * Moved in place by toggles and selectAll. Read it through getSelectedCount, which clamps it.
     */
    private int selectedCount = 0;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * service start and the list refresh run there, not on the DeleteTask thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // DeleteTask posts restoreWhat before updateWhat to this same handler, so the service
            // starts before the list shrinks.
            if (msg.what == restoreWhat) {
                // This bundle exists only when the preference check in DeleteTask passed.
                // Otherwise no restoreWhat arrives at all.
                Bundle data = msg.getData();
                // Reads the drive id list that DeleteTask stored under the "del" key.
                RestoreService.startSyncService(context,
                        2,
                        data.getStringArrayList("del"));
            } else if (msg.what == updateWhat) {
                // The deleted notes leave the list here, on the list's own thread. Pass the
                // remaining count before refreshing, so the empty view matches the shrunk list.
                notes.removeAll((List<NoteItem>) msg.obj);
                listener.setEmptyVisible(notes.size());
                notifyDataSetChanged();
            }
        }
    };

    public TrashNoteAdapter(Context context, List<NoteItem> notes,
                            RecoverNoteFragment listener) {
        super();
        resources = context.getResources();
        this.context = context;
        this.notes = notes;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        // The image loader is sized to a third of the screen width, e.g. 360 px on a 1080 px
        // screen.
        imageCache = ImageHelper.createDrawableLoader(this.context,
                AppUtils.getScreenWidth(context) / 3);
        // Card text width is the screen width minus 88dp, e.g. 1080 px at density 3 gives 1080 -
        // 264 = 816 px.
        cardWidth = AppUtils.getScreenWidth(context) - AppUtils.dpToPx(context, 88);
        screenWidth = AppUtils.getScreenWidth(this.context);
        defaultIcon = ContextCompat.getDrawable(this.context,
                R.drawable.home_unlock_icon);
        defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(),
                defaultIcon.getIntrinsicHeight());
        // One span instance is shared by every row's title binding.
        iconHolder = new AppUtils.CenteredImageSpan(defaultIcon);
    }

    /**
     * Returns the end offset of the first line of the text laid out at the view's width minus 36dp.
     */
    public static int calculateLineEnd(Context context, String text, TextView view) {
        // The layout params width must be an explicit pixel size. MATCH_PARENT and WRAP_CONTENT
        // are negative constants and would make maxWidth negative. Example: 600 px at density 2
        // gives 600 - 72 = 528 px.
        int maxWidth = view.getLayoutParams().width - AppUtils.dpToPx(context, 36);
        StaticLayout layout =
                new StaticLayout(text, view.getPaint(), maxWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        // This is the offset just past the first wrapped line. Empty text gives 0.
        return layout.getLineEnd(0);
    }

    // 设置新的list
    public void setNotes(List<NoteItem> notes) {
        // The list is held by reference, so the removals done here also change the caller's list.
        this.notes = notes;
        // selectedCount is not reset here, so a count from the old list is clamped against the new
        // size when next read.
        notifyDataSetChanged();
    }

    // 全选，取消全选
    public void selectAll(boolean isCheck) {
        int length = notes.size();
        for (int i = 0; i < length; i++) {
            // Only the flags change here. The checkboxes show the new state after the refresh
            // below rebinds them.
            notes.get(i).checked = isCheck;
        }
        // The count is set straight from the list size, not built up through toggles.
        selectedCount = isCheck ? notes.size() : 0;
        listener.setTitleCount(selectedCount);
        notifyDataSetChanged();
    }

    // 彻底删除
    public boolean purgeSelectedAsync() {
        // Returns true as soon as the task is started, not when it finishes. The list is updated
        // later through updateWhat.
        boolean flag = false;
        // The clamped count only decides whether to act. The notes actually taken are those whose
        // checked flag is set.
        int length = getSelectedCount();
        if (length > 0) {
            // A separate list is needed because the notes stay in notes until the updateWhat
            // message removes them.
            List<NoteItem> noteDels = new ArrayList<NoteItem>();
            int size = notes.size();
            for (int i = 0; i < size; i++) {
                NoteItem item = notes.get(i);
                if (item.checked) {
                    noteDels.add(item);
                }
            }
            // 夫线程做删除
            DeleteTask task = new DeleteTask(noteDels);
            // The list and selectedCount stay untouched here, and the row refresh waits for
            // updateWhat.
            new Thread(task).start();

            flag = true;
        }
        return flag;
    }

    /**
     * 删除选中的note
     **/
    public boolean deleteSelectedNotes() {
        boolean flag = false;
        List<NoteItem> noteDels = null;
        int size = getSelectedCount();
        if (size <= 0) {
            // With nothing selected, this shows a toast and returns false without touching the
            // list.
            AppUtils.showToast(context, R.string.recover_note_null);
        } else {
            // selectedCount is not lowered below. getSelectedCount clamps it to the shorter list
            // on the next read.
            flag = true;
            size = notes.size();
            noteDels = new ArrayList<NoteItem>();
            for (int i = 0; i < size; i++) {
                NoteItem item = notes.get(i);
                // Each checked note is written to the database with state 2 and collected for
                // removal.
                if (item.checked) {
                    // 更新note的删除状态
                    NoteRepository.updateRecoverState(2, item.id);
                    noteDels.add(item);
                }
            }
            // 移除选中数据
            notes.removeAll(noteDels);
            // 刷新列表
            notifyDataSetChanged();

            // 判断是否登录，登陆则开启服务做后续工作
            if (AppUtils.getPrefBoolean(context,
                    "could_note_key", false)) {// 登陆
                // Sync starts only after the database and the list are updated. The tag 1 is
                // passed as it stands.
                RestoreService.startSyncWithTag(context, 1);
            }
        }
        return flag;
    }

    /**
     * The count is changed by toggles and by list removals, so it is clamped to [0, notes.size()].
     * For example, a count of 3 on a list of 2 returns 2.
     */
    public int getSelectedCount() {
        // The clamped value is stored back, so later toggles start counting from it.
        if (selectedCount < 0) {
            selectedCount = 0;
        } else if (selectedCount > notes.size()) {
            selectedCount = notes.size();
        }
        return selectedCount;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteViewHolder noteHolder = (NoteViewHolder) viewHolder;
        NoteItem note = notes.get(position);
        // Binds first, so clicks on a recycled holder act on this note and not the one it showed
        // before.
        noteHolder.bindNote(position, note);
        // Set text
        String imagePath = note.imagePath;
        // Null and empty strings both count as absent.
        boolean hasImage = !TextUtils.isEmpty(imagePath);
        boolean hasContent = !TextUtils.isEmpty(note.content);
        // Widths and image binding depend on whether the card has an image, content, or both.
        NoteViewBinder.setTextWidthsByFlag(hasImage, cardWidth, screenWidth, noteHolder.titleView,
                noteHolder.contentView);
        // The binder also receives the lock icon and the whole item view along with the image
        // loader.
        NoteViewBinder.bindImageCard(hasContent, hasImage, noteHolder.imageView,
                noteHolder.lockIcon, imagePath, note, viewHolder.itemView, context,
                imageCache);
        NoteViewBinder.bindTitleRow(hasContent, note.content, context, note, noteHolder.titleView,
                noteHolder.contentView, noteHolder.dateView, iconHolder);

        // Action state 1 is the selection mode, which shows the delete checkbox layout.
        int state = listener.getActionState();
        noteHolder.deleteLayout.setVisibility(
                state == 1 ? View.VISIBLE
                        : View.GONE);
        // Detach the listener so setting the checked state doesn't toggle the selection.
        noteHolder.checkBox.setOnCheckedChangeListener(null);
        // note.checked holds the selection, and the box only mirrors it.
        noteHolder.checkBox.setChecked(note.checked);
        noteHolder.checkBox.setOnCheckedChangeListener(noteHolder);

        // note.id must parse as an integer, or this throws NumberFormatException. Only ids below 5
        // get their date rechecked.
        if (Integer.parseInt(note.id) < 5) {
            // The date text is rewritten only when this check passes; otherwise whatever
            // bindTitleRow left in dateView stays.
            if (NoteRepository.isDateUnchanged(note.id)) {
                noteHolder.dateView
                        .setText(AppUtils.getRelativeTime(context,
                                NoteRepository.getModifiedDate(note.id)));
            }
        }

        // The tag holds the bound position.
        viewHolder.itemView
                .setTag(Integer.valueOf(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int position) {
        View view = inflater.inflate(
                R.layout.cardview_all_item, parent,
                false);
        // Each new holder gets the ripple background once, and recycled holders keep it.
        RecyclerView.ViewHolder holder = new NoteViewHolder(view);
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo,
                null, true);

        return holder;
    }

    /**
     * Handles click, long click and checkbox changes for a row. All three act on the NoteItem set
     * by bindNote.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        public TextView titleView;
        public TextView dateView;
        public TextView contentView;
        public CacheImageView imageView;
        public ImageView lockIcon;
        public RelativeLayout deleteLayout;
        public CheckBox checkBox;
        public NoteItem note;
        public int position;

        public NoteViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView
                    .findViewById(R.id.card_item_message);
            dateView = (TextView) itemView.findViewById(R.id.card_item_date);
            contentView = (TextView) itemView
                    .findViewById(R.id.card_item_message_content);
            imageView = (CacheImageView) itemView
                    .findViewById(R.id.card_item_image);
            lockIcon = (ImageView) itemView.findViewById(R.id.home_lock_icon);
            deleteLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_del_layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.home_item_del_check);
            // The holder itself is the listener for all three events, so each one reads the note
            // field set by bindNote.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener(this);
        }

        /**
         * Called on every bind because holders are recycled. note stays null until the first bind,
         * which the handlers check for.
         */
        public void bindNote(int position, NoteItem note) {
            this.position = position;
            this.note = note;
        }

        /**
         * Flips the selection and moves the counter with it. The title is set from the clamped
         * count.
         */
        private void toggleSelection(NoteItem note) {
            note.checked = !note.checked;
            // The counter moves without a clamp, which getSelectedCount applies when it is read.
            if (note.checked) {
                ++selectedCount;
            } else {
                --selectedCount;
            }
            // Set action mode title
            listener.setTitleCount(getSelectedCount());
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isCheck) {
            // isCheck is ignored and the selection is simply flipped. This stays in step with the
            // checkbox only because onBindViewHolder detaches this listener before setting the
            // checked state.
            if (note != null) {
                toggleSelection(note);
            }
        }

        @Override
        public void onClick(View v) {
            if (note != null) {
                // State 1 is selection mode, and any other state opens the note.
                int state = listener.getActionState();
                if (state != 1) { // PreView
                    // note.id must parse as an integer. The values 4 and 1 are passed as they
                    // stand.
                    context.startActivity(AgentActivity.createFragmentIntentWithIds(
                            context, 4,
                            Integer.parseInt(note.id),
                            1));
                } else {
                    // The selection changes through the checkbox, so onCheckedChanged does the
                    // toggle. The new value always differs from the current one, so the listener
                    // always fires.
                    if (!note.checked) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (note != null) {
                int state = listener.getActionState();
                // A long press starts selection only from state 0, and it selects the pressed
                // note.
                if (state == 0) {
                    // Selection mode starts first. The checkbox is not touched, so the row shows
                    // the check only when it is next bound.
                    listener.startActionMode();
                    toggleSelection(note);
                    // Consumed, so no click follows to unselect the note when the finger lifts.
                    return true;
                }
            }
            // Other states and unbound holders leave the press unconsumed.
            return false;
        }
    }

    /**
     * Runs on its own thread. Results go back through the handler.
     */
    class DeleteTask implements Runnable {
        /**
         * This list is shared with the handler through updateWhat, and the task never changes it
         * after construction.
         */
        private List<NoteItem> notesToDelete;

        public DeleteTask(List<NoteItem> items) {
            notesToDelete = items;
        }

        @Override
        public void run() {
            // Drive ids are collected only when the "could_note_key" preference is true: the
            // note's own id, then the ids of its images and voices.
            if (AppUtils.getPrefBoolean(context,
                    "could_note_key", false)) {// 登陆
                // Ids for all notes are gathered first and sent together in one message.
                ArrayList<String> delFiles = new ArrayList<String>();
                int size = notesToDelete.size();
                for (int i = 0; i < size; i++) {
                    // noteId is passed as a string query argument and not parsed, unlike in the
                    // click handler.
                    String noteId = notesToDelete.get(i).id;

                    // Three queries per note, on Note, Image and Voice. Each binds the note id as
                    // an argument rather than splicing it into the SQL.
                    Cursor c = DatabaseHelper
                            .getDatabase()
                            .rawQuery(
                                    AppUtils.concat("select ",
                                            "_drive_id",
                                            " from Note where _id = ?"),
                                    new String[]{noteId});
                    // For an empty cursor, moveToFirst fails and isAfterLast is true, so the loop
                    // body never runs.
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        delFiles.add(c.getString(0));
                    }
                    // Each cursor is closed before c is reassigned to the next query.
                    c.close();

                    c = DatabaseHelper
                            .getDatabase()
                            .rawQuery(
                                    AppUtils.concat("select ",
                                            "_drive_id",
                                            " from Image where _note_id = ?"),
                                    new String[]{noteId});
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String driveId = c.getString(0);
                        // Image and voice ids are added only when non-empty. The note's own id is
                        // added as read.
                        if (!TextUtils.isEmpty(driveId)) {
                            delFiles.add(driveId);
                        }
                    }
                    c.close();

                    c = DatabaseHelper
                            .getDatabase()
                            .rawQuery(
                                    AppUtils.concat("select ",
                                            "_drive_id",
                                            " from Voice where _note_id = ?"),
                                    new String[]{noteId});
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String driveId = c.getString(0);
                        if (!TextUtils.isEmpty(driveId)) {
                            delFiles.add(driveId);
                        }
                    }
                    c.close();
                }
                // The restore message is posted before the local recover state is changed.
                Message msg = new Message();
                Bundle b = new Bundle();
                // The key must match the one read in handleMessage.
                b.putStringArrayList("del", delFiles);
                msg.setData(b);
                msg.what = restoreWhat;
                handler.sendMessage(msg);
            }

            // 更新本地数据库
            int size = notesToDelete.size();
            // This loop runs whatever the preference says, so the local state changes even when no
            // ids were collected. The same notesToDelete list then travels in the updateWhat
            // message, and the handler calls removeAll with it on the list's thread.
            for (int i = 0; i < size; i++) {
                // 删除note&image
                NoteRepository.updateRecoverState(
                        1,
                        notesToDelete.get(i).id);
            }

            // The handler removes the notes from the list when it takes updateWhat.
            // 刷新列表
            handler.sendMessage(handler.obtainMessage(updateWhat, notesToDelete));
        }
    }
}
