/*
 * Binds a list of notes, plus one trailing footer row, into cards with title, content, date,
 * thumbnail, lock and cloud icons and a delete checkbox for selection mode. The hosting
 * NoteListFragment supplies the view mode, selection state and tag id, and receives the checked
 * count and requests to open notes. toggleChecked and setAllChecked keep checkedCount in step with
 * each note's checked flag, and getCheckedCount reads it clamped. After some removals, isDelaying
 * blocks taps until a delayed handler message refreshes the rows below and clears the flag.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.NoteListFragment;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private Context context  = null;
    private NoteListFragment activity = null;

    private LayoutInflater inflater;
    private List<NoteItem> notes = null;
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Count of checked notes, raised and lowered as checkboxes toggle. It can leave its valid
     * range and is clamped on read.
     */
    private int checkedCount = 0;

    private Drawable lockIcon;
    /**
     * Span around the lock icon, whose bounds are set once in the constructor; it is passed to
     * title binding.
     */
    private AppUtils.CenteredImageSpan lockIconWrapper;
    private ImageLoader.ImageLoadCallback imageLoader;

    /**
     * View type 0 is a note card, and type 1 is the footer after the last note.
     */
    private int itemViewType = 0;
    private int footerViewType = 1;
    private final int emptyType = 0;
    private final int fallbackType = 1;

    /**
     * The note last opened for editing and its row, so lockPressedNote can mark it locked and
     * refresh only that row.
     */
    private NoteItem pressedNote = null;
    private int pressedPosition = -1;

    /**
     * While true, taps on notes are ignored. removeNote sets it, and message 1 clears it.
     */
    private boolean isDelaying = false;
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 refreshes every row. Message 1 refreshes from the removed position to the
            // end and updates the fragment's empty-list layout.
            if (msg.what == 0) {
                notifyDataSetChanged();
            } else if (msg.what == 1) {
                isDelaying = false;
                int pos = msg.arg1;
                // For example, with 4 notes left and pos 1, rows 1 to 3 are refreshed.
                notifyItemRangeChanged(pos, notes.size() - pos);
                activity.setLayoutVisibility(activity.getAllNoteNullLayout(), notes.size());

            }
        }
    };


    public NoteListAdapter(Context context, NoteListFragment activity, List<NoteItem> notes){
        this.context = context;
        this.notes = notes;
        this.activity = activity;

        this.inflater = LayoutInflater.from(this.context);
        // Thumbnails decode at 90 dp.
        imageLoader = ImageHelper.createDrawableLoader(this.context.getApplicationContext(), AppUtils.dpToPx(context, 90));
        // Both thumbnail limits equal the screen width less 174 dp; a 360 dp wide screen gives 186
        // dp.
        thumbWidth = AppUtils.getScreenWidth(this.context) - AppUtils.dpToPx(this.context, 174);
        thumbHeight = AppUtils.getScreenWidth(this.context) - AppUtils.dpToPx(this.context, 174);

        lockIcon = ContextCompat.getDrawable(this.context, R.drawable.home_unlock_icon);
        lockIcon.setBounds(0, 0, lockIcon.getIntrinsicWidth(), lockIcon.getIntrinsicHeight());
        lockIconWrapper = new AppUtils.CenteredImageSpan(lockIcon);
    }

    public void lockPressedNote() {
        // Both are set only when a note is opened for editing. Before that, this does nothing.
        if (pressedNote != null) {
            pressedNote.locked = true;
        }

        if (pressedPosition != -1) {
            notifyItemChanged(pressedPosition);
        }
    }

    public void removeNote(int position) {
        activity.setShowAllMode(true);
        if (position<notes.size() && position>=0) {
            notes.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, notes.size());

            // Removing index 1 of 5 leaves 4 notes, and 1 < 3, so taps stay blocked for one second
            // until message 1 refreshes rows 1 onward. Removing either of the last two indexes
            // refreshes at once.
            if (position < notes.size()-1) {
                isDelaying = true;
                refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1, position, 0), 1000);
            } else {
                isDelaying =false;
                notifyItemRangeChanged(0, notes.size());
            }
            activity.setShowAllMode(false);
        }


    }
    public void bindNoteView(int position, NoteViewHolder holder) {
        NoteItem note = notes.get(position);
        holder.bindNote(position, note);
        final String imagePath = note.imagePath;
        // Each flag is set when its string is non-empty: an image card needs imagePath, and
        // hasVoice needs driveId.
        boolean hasImage = !TextUtils.isEmpty(imagePath);
        boolean hasVoice = !TextUtils.isEmpty(note.driveId);
        int cloudIconX = 0;
        NoteViewBinder.setTextWidthsByFlag(hasImage, thumbWidth, thumbHeight, holder.titleView, holder.contentView);
        NoteViewBinder.bindImageCard(hasVoice, hasImage, holder.thumbView, holder.lockIcon,
                imagePath, note, holder.itemView, context, imageLoader);

        // bindTitleRow returns the x offset used below for the cloud icon.
        cloudIconX = NoteViewBinder.bindTitleRow(hasVoice, note.driveId, context, note,
                holder.titleView, holder.contentView, holder.dateView, lockIconWrapper);
        // Delete checkboxes show only in view mode 0 while the selection state is 1. In other view
        // modes the layout keeps the visibility it already had.
        if (activity.getViewMode() == 0) {
            if (activity.getSelectionState() == 1) {
                holder.deleteLayout.setVisibility(View.VISIBLE);
            } else {
                holder.deleteLayout.setVisibility(View.GONE);
            }
        }
        // The listener is detached while the checkbox takes the note's state. Otherwise
        // onCheckedChanged would call toggleChecked and shift checkedCount on every bind.
        holder.deleteCheck.setOnCheckedChangeListener(null);
        holder.deleteCheck.setChecked(note.checked);
        holder.deleteCheck.setOnCheckedChangeListener(holder);

        // Cloud icon: hidden when syncing is off or when state is 0. State 1 shows the upload icon
        // and any other state shows the conflict icon. It is placed at the x offset returned by
        // bindTitleRow.
        if(AppUtils.getPrefBoolean(context, "could_note_key", false)){
            if(note.syncState == 0){
                holder.cloudIcon.setVisibility(View.GONE);
            }else{
                holder.cloudIcon.setX(cloudIconX);
                holder.cloudIcon.setVisibility(View.VISIBLE);
                if(note.syncState == 1){
                    holder.cloudIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.upload_icon));
                }else{
                    holder.cloudIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.conflict_icon));
                }
            }
        }else{
            holder.cloudIcon.setVisibility(View.GONE);
        }
        // Notes with ids below 5 whose date the repository reports unchanged show the repository's
        // modified date as relative time. The id must parse as an integer, or this throws
        // NumberFormatException.
        if (Integer.parseInt(note.id) < 5) {
            if (NoteRepository.isDateUnchanged(note.id)) {
                holder.dateView.setText(AppUtils.getRelativeTime(context, NoteRepository.getModifiedDate(note.id)));
            }
        }

        // The tag carries the row index that onLongClick reads back.
        holder.itemView.setTag(position);
    }

    public int getCheckedCount() {
        // The count is clamped to 0..notes.size() and the clamped value is stored back; for
        // example, 7 with 5 notes reads as 5.
        if(checkedCount < 0){
            checkedCount = 0;
        }

        if(checkedCount > notes.size()){
            checkedCount = notes.size();
        }
        return checkedCount;
    }

    public void resetCheckedCount() {
        this.checkedCount = 0;
    }

    public List<NoteItem> getNotes() {
        return this.notes;
    }

    public void setNotes(List<NoteItem> notes) {
        this.notes = notes;
        this.notifyDataSetChanged();
    }

    public void addNotesToTop(List<NoteItem> items) {
        this.notes.addAll(0, items);
        // The new items go before the existing notes, pushing them down by items.size(). The
        // current list is changed in place.
        this.notifyItemRangeInserted(0, items.size());
    }

    public void toggleChecked(NoteItem item, int pos) {
        // The flag and the counter change together to stay in step, and the fragment title shows
        // the clamped count.
        item.checked = !item.checked;
        if (item.checked)
            this.checkedCount++;
        else
            this.checkedCount--;

        activity.setTitleCount(getCheckedCount());
    }
    public void setDelaying(boolean isDelay) {
        isDelaying = isDelay;
    }

    public void setAllChecked(boolean selectAll) {
        int total = this.notes.size();
        for (int i = 0; i < total; i++) {
            NoteItem item = this.notes.get(i);
            item.checked = selectAll;
        }
        // Every note gets the same flag, so the count is either all of them or zero.
        checkedCount = selectAll ? notes.size(): 0;
        activity.setTitleCount(checkedCount);
        this.notifyDataSetChanged();
    }

    public void replaceNotes(int scope, List<NoteItem> noteList) {
        activity.setShowAllMode(true);
        if (this.notes != null) {
            // Removal of the first scope rows is announced before the list contents are swapped.
            notifyItemRangeRemoved(0, scope);
            this.notes.clear();
            this.notes.addAll(noteList);
            activity.setShowAllMode(false);
        }
    }

    public boolean recoverCheckedNotes() {
        boolean isDeleted = false;
        // With no checked notes, a toast is shown and false is returned.
        if (getCheckedCount() <= 0) {
            AppUtils.showToast(context, R.string.recover_note_null);
            isDeleted = false;
        } else {
            // The tag id is reset to -1 when the list held one note before recovery or none after
            // it.
            if(notes.size() == 1) {
                activity.setTagId(-1);
            }


            List<NoteItem> deletedItems = new ArrayList<NoteItem>();
            int total = this.notes.size();
            // Checked notes are collected first and removed after the loop, so indexes stay valid
            // while iterating. Each one is set to recover state 0 in the repository.
            for (int i = 0; i < total; i++) {
                NoteItem item = this.notes.get(i);
                if (item.checked) {
                    NoteRepository.updateRecoverState(0, item.id);
                    deletedItems.add(item);
                }
            }
            this.notes.removeAll(deletedItems);
            notifyDataSetChanged();

            if (notes.size() == 0) {
                activity.setTagId(-1);
            }

            isDeleted = true;
        }
        return isDeleted;
    }


    @Override
    public int getItemCount() {
        // One extra row for the footer.
        return notes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < notes.size() ? itemViewType : footerViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Footer rows carry no data and are not bound.
        if (position >= 0 && viewHolder.getItemViewType() == itemViewType) {
            bindNoteView(position, (NoteViewHolder) viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == itemViewType) {
            View view = inflater.inflate(R.layout.cardview_all_item, viewGroup, false);
            LollipopDrawablesCompat.setBackground(view, R.drawable.ripple_background_demo, null, true);
            holder = new NoteViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.fooder_view, viewGroup, false);
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
        public TextView titleView;
        public TextView dateView;
        public TextView contentView;
        public CacheImageView thumbView;
        public RelativeLayout itemLayout;

        public ImageView lockIcon;
        public RelativeLayout deleteLayout;
        public CheckBox deleteCheck;
        public ImageView cloudIcon;

        public NoteItem note = null;
        public int position;


        public NoteViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.card_item_message);
            dateView = (TextView) itemView.findViewById(R.id.card_item_date);
            contentView = (TextView) itemView.findViewById(R.id.card_item_message_content);
            thumbView = (CacheImageView) itemView.findViewById(R.id.card_item_image);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            lockIcon = (ImageView) itemView.findViewById(R.id.home_lock_icon);
            deleteLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_del_layout);
            deleteCheck = (CheckBox) itemView.findViewById(R.id.home_item_del_check);
            cloudIcon = (ImageView) itemView.findViewById(R.id.home_item_could_icon);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            deleteCheck.setOnCheckedChangeListener(this);
        }

        public void bindNote(int position, NoteItem note) {
            this.position = position;
            this.note = note;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleChecked(note, position);
        }

        @Override
        public void onClick(View v) {
            if (note != null) {
                // Outside selection state 1, a tap opens the note unless a removal is pending. In
                // selection state 1 it flips the checkbox, whose listener then calls
                // toggleChecked.
                if (activity.getSelectionState() != 1) {
                    if (!isDelaying) {
                        // Notes with sync state 2 open a separate fragment screen by id. Others
                        // open the editor with their lock flag and the current tag, expecting a
                        // result back.
                        if(note.syncState != 2) {
                            pressedNote = note;
                            pressedPosition = position;
                            activity.setPendingScroll(position);
                            activity.setScrollToTopFlag(note.locked);
                            activity.startActivityForResult(
                                    AgentActivity.createEditIntentWithLock(context, 1, Integer.parseInt(note.id), activity.getTagId(), note.locked ? 1 : 0),
                                    4098);
                        }else{
                            activity.startActivity(AgentActivity.createFragmentIntentWithId(context, 10, Integer.parseInt(note.id)));
                        }
                    }
                } else {
                    deleteCheck.setChecked(!note.checked);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v != null) {
                // Reads the row from the tag set in bindNoteView. In selection state 0 it enters
                // selection mode 1 and toggles the pressed note directly, not through its
                // checkbox.
                int position = (int) v.getTag();
                if (activity.getSelectionState() == 0) {
                    activity.startSelectionMode(1);
                    toggleChecked(notes.get(position), position);
                    // Consumed, so no click follows to untick the note when the finger lifts.
                    return true;
                }
            }
            // Returning false leaves any other long press unconsumed.
            return false;
        }

    }

    public class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
