/*
 * Shows notes in a staggered grid and keeps a multi-select state in the NoteItem checked flags.
 * selectedCount tracks how many notes are checked, and the NoteListFragment receives that count
 * for its title. Binding sets text widths, the image, the icons, the cloud sync icon and the
 * delete checkbox. A tap either toggles the checkbox during selection or opens the note editor,
 * and a long press starts selection. Toggling goes through the checkbox listener, which calls
 * toggleSelection, so bindItem detaches that listener while it restores the checked state.
 * deleteSelected marks the checked notes through NoteRepository and drops them from the list.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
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

public class NoteStaggeredAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Half the screen width minus 26dp; on a 1080px screen at density 3 this is 540 - 78 = 462px.
     */
    private int itemWidth = 0;
    private List<NoteItem> notes;
    private NoteListFragment callback;
    private ImageLoader.ImageLoadCallback imageCache;
    private LayoutInflater inflater;
    /**
     * The lock icon of the note last opened for editing, so showLastLockIcon can make it visible
     * again later.
     */
    private ImageView lastLockIcon = null;
    /**
     * Changed only by selectAll, toggleSelection and resetSelectedCount; getSelectedCount clamps
     * it before use.
     */
    private int selectedCount = 0;
    /**
     * When true, a tap outside selection state 1 does nothing instead of opening the editor.
     */
    private boolean selectionMode = false;

    public NoteStaggeredAdapter(Context context, NoteListFragment fragment, List<NoteItem> items){
        this.context = context;
        this.notes = items;
        this.callback = fragment;
        this.inflater = LayoutInflater.from(context);
        this.imageCache = ImageHelper.createDrawableLoader(this.context.getApplicationContext(), AppUtils.getScreenWidth(this.context) / 2);
        this.itemWidth = AppUtils.getScreenWidth(this.context) / 2 - AppUtils.dpToPx(this.context, 26.0F);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.all_staggered_item, parent, false);
        RecyclerView.ViewHolder holder = new NoteViewHolder(itemView);
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
        return holder;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(position, (NoteViewHolder) holder);
    }
    
    public int getSelectedCount(){
        // Clamps the counter into 0..size and stores the result; for example, a count of 7 with 5
        // notes becomes 5.
        if(selectedCount < 0){
            selectedCount = 0;
        }else if(selectedCount > notes.size()){
            selectedCount = notes.size();
        }
        return selectedCount;
    }

    public void prependItems(List<NoteItem> items){
        // Changes the current list in place, so that list must be modifiable; the inserted range
        // starts at 0 and spans the new items.
        notes.addAll(0, items);
        notifyItemRangeInserted(0, items.size());
    }

    public void replaceItems(List<NoteItem> items){
        notes = items;
        notifyDataSetChanged();
    }

    public void bindItem(int i, NoteViewHolder holder) {
        NoteItem item = notes.get(i);
        holder.bind(i, item);

        final String imgPath = item.imagePath;
        boolean imgExists = !TextUtils.isEmpty(imgPath);
        boolean hasVoice = !TextUtils.isEmpty(item.driveId);
        
        NoteViewBinder.setTextWidths(imgExists, itemWidth, holder.titleText, holder.contentText);
        NoteViewBinder.loadImageIfVisible(imgExists, context, holder.image, imgPath);
        NoteViewBinder.bindNoteRow(hasVoice, item.driveId, context, item, holder.titleText, holder.contentText, holder.dateText, holder.lockIcon);
        
        NoteViewBinder.setVisibleIfNotEmpty(item.todo, holder.todoIcon);
        NoteViewBinder.setIconVisible(hasVoice, context, holder.micIcon, item);
        
        // The delete layout is only touched in view mode 0, where it shows while the fragment's
        // selection state is 1; in other modes its visibility is left as it was.
        if(callback.getViewMode() == 0){
            holder.deleteLayout.setVisibility(callback.getSelectionState() == 1 ? View.VISIBLE : View.GONE);
        }

        // The listener is removed first, otherwise setChecked on a recycled view would call
        // toggleSelection and flip the note's flag and the counter.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.checked);
        
        // The cloud icon appears only when the "could_note_key" preference is on: syncState 0
        // hides it, 1 shows the upload icon, and any other value shows the conflict icon.
        if(AppUtils.getPrefBoolean(context, "could_note_key", false)){
            if(item.syncState == 0){
                holder.cloudIcon.setVisibility(View.GONE);
            }else{
                holder.cloudIcon.setVisibility(View.VISIBLE);
                if(item.syncState == 1){
                    holder.cloudIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.upload_icon));
                }else{
                    holder.cloudIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.conflict_icon));
                }
            }
        }else{
            holder.cloudIcon.setVisibility(View.GONE);
        }
        
        // Item ids must parse as integers, or this throws NumberFormatException. For ids below 5
        // whose date NoteRepository reports as unchanged, the date text is replaced with a
        // relative time built from the stored modified date.
        if(Integer.parseInt(item.id) < 5){
            if(NoteRepository.isDateUnchanged(item.id)){
                holder.dateText.setText(AppUtils.getRelativeTime(context, NoteRepository.getModifiedDate(item.id)));
            }
        }
        // Reattached only after the checked state is set, so the next user change is counted once.
        holder.checkBox.setOnCheckedChangeListener(holder);
        holder.itemView.setTag(i);
    }
    
    public void removeAt(int position) {
        // Out-of-range positions are ignored. The changed-range notify rebinds the remaining rows,
        // so their stored positions and tags match the shifted indices.
        if (position >= 0 && position <= notes.size() - 1) {
            notes.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, notes.size());
        }
    }
    
    public void showLastLockIcon(){
        if(lastLockIcon != null){
            lastLockIcon.setVisibility(View.VISIBLE);
        }
    }

    public void resetItems(int oldSize, List<NoteItem> items){
        // Notifies the removal of oldSize rows, then refills the same list object with the new
        // items; no insertion is signalled here.
        notifyItemRangeRemoved(0, oldSize);
        notes.clear();
        notes.addAll(items);
    }
    
    public void selectAll(boolean checked){
        int size = notes.size();
        for(int i = 0;i < size;i++){
            NoteItem item = notes.get(i);
            item.checked = checked;
        }
        // The count is set straight to the list size or to zero, since every flag now holds the
        // same value.
        if(checked){
            selectedCount = notes.size();
        }else{
            selectedCount = 0;
        }
        callback.setTitleCount(selectedCount);
        notifyDataSetChanged();
    }
    
    public void resetSelectedCount(){
        selectedCount = 0;
    }
    
    public void setSelectionMode(boolean mode){
        this.selectionMode = mode;
    }
    
    public void toggleSelection(NoteItem item, int position){
        // Flips the note's flag and moves the counter by one in the same direction.
        item.checked = !item.checked;
        if(item.checked){
            selectedCount += 1;
        }else{
            selectedCount -= 1;
        }
        callback.setTitleCount(getSelectedCount());
    }

    public boolean deleteSelected(){
        // When nothing is checked, a toast is shown and false is returned, leaving the list
        // untouched.
        if(getSelectedCount() <= 0){
            AppUtils.showToast(context, R.string.recover_note_null);
            return false;
        }
        // With a single note left, the fragment's tag id is reset to -1 before deletion; it is
        // reset again if the list ends up empty.
        if(notes.size() == 1){
            callback.setTagId(-1L);
        }
        List<NoteItem> checkedItems = new ArrayList<NoteItem>();
        int size = notes.size();
        for(int i = 0;i < size;i++){
            NoteItem item = notes.get(i);
            if(item.checked){
                // Each checked note gets recover state 0 in NoteRepository before it leaves the
                // list.
                NoteRepository.updateRecoverState(0, item.id);
                checkedItems.add(item);
            }
        }
        // Checked notes are collected first and removed after the loop, so the index loop never
        // sees a shrinking list.
        notes.removeAll(checkedItems);
        notifyDataSetChanged();
        if(notes.size() == 0){
            callback.setTagId(-1L);
        }
        return true;
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CheckBox.OnCheckedChangeListener {
        public TextView contentText;
        public TextView dateText;
        public TextView titleText;
        public CacheImageView image;
        public ImageView micIcon;
        public ImageView todoIcon;
        public ImageView lockIcon;
        public ImageView cloudIcon;
        public int position;
        public NoteItem note;
        public CheckBox checkBox;
        public RelativeLayout deleteLayout;

        public NoteViewHolder(View itemView) {
            super(itemView);

            contentText = (TextView) itemView.findViewById(R.id.all_staggered_text);
            dateText = (TextView) itemView.findViewById(R.id.all_staggered_date);
            titleText = (TextView) itemView.findViewById(R.id.all_staggered_title);
            image = (CacheImageView) itemView.findViewById(R.id.all_staggered_img);
            micIcon = (ImageView) itemView.findViewById(R.id.all_staggered_mic);
            todoIcon = (ImageView) itemView.findViewById(R.id.all_staggered_todo);
            lockIcon = (ImageView) itemView.findViewById(R.id.all_staggered_lock);
            cloudIcon = (ImageView) itemView.findViewById(R.id.all_staggered_could);
            checkBox = (CheckBox) itemView.findViewById(R.id.all_staggered_del);
            deleteLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_del_layout);
            checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            image.setDecoder(imageCache);
        }

        public void bind(int position, NoteItem item) {
            this.position = position;
            this.note = item;
        }

        @Override
        public void onClick(View v) {
            if(note != null){
                // In selection state 1 a tap only flips the checkbox; the change listener then
                // calls toggleSelection.
                if(callback.getSelectionState() == 1){
                    if(!note.checked){
                        checkBox.setChecked(true);
                    }else{
                        checkBox.setChecked(false);
                    }
                }else{
                    if(!selectionMode){
                        // Outside selection, the fragment records this position for a later
                        // scroll. The editor is opened with the note id, the fragment's tag id and
                        // 1 or 0 for the lock, and this row's lock icon is remembered.
                        callback.setPendingScroll(position);
                        context.startActivity(AgentActivity.createEditIntentWithLock(context, 1, Integer.parseInt(note.id), callback.getTagId(), note.locked ? 1 : 0));
                        lastLockIcon = lockIcon;
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(callback.getSelectionState() == 0){
                // A long press outside selection starts selection mode 2 and selects this note. It
                // is consumed, so no click follows to unselect it; others are left unconsumed.
                callback.startSelectionMode(2);
                toggleSelection(note, position);
                return true;
            }
            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores isChecked and flips the note's own flag, so the checkbox and the flag must
            // agree before the listener is attached, as bindItem ensures.
            toggleSelection(note, position);
        }
    }
}
