/*
 * Shows every tag as a checkbox row so tags can be picked in the edit screen, dimming unpicked
 * rows to 0.4 alpha. TagItem.selected (0 or 1) holds the pick. A row tap and a checkbox change run
 * the same rule: EditActivity's updateAddTagVisibility may refuse a new pick, then all rows redraw
 * and the activity resets its fragment state and updates again.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.EditActivity;
import com.evrarel.notes.data.TagItem;

import java.util.List;

public class TagSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<TagItem> tags;
    private LayoutInflater inflater;
    private EditActivity activity;


    public TagSelectAdapter(Context context, EditActivity activity, List<TagItem> tags) {
        super();
        this.context = context;
        this.tags = tags;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the adapter's own list, not a copy, so its selected flags are the current picks.
     */
    public List<TagItem> getTags() {
        return tags;
    }

    public void setTags(List<TagItem> tags) {
        this.tags = tags;

        notifyDataSetChanged();
    }

    /**
     * Inserts at the top and signals only that single insert.
     */
    public void addTag(TagItem tagItem) {
        tags.add(0, tagItem);

        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TagItem tagItem = tags.get(position);

        if (2 == holder.getItemViewType()) {
            TagSelectViewHolder tagSelectViewHolder = (TagSelectViewHolder) holder;
            tagSelectViewHolder.nameView.setText(tagItem.name);

            // The listener is detached while the box is set from the flag, so binding does not run
            // the pick rule.
            tagSelectViewHolder.checkBox.setOnCheckedChangeListener(null);
            if (tagItem.selected == 0) {
                tagSelectViewHolder.checkBox.setChecked(false);
                tagSelectViewHolder.checkBox.setAlpha(0.4f);
                tagSelectViewHolder.nameView.setAlpha(0.4f);
            } else {
                tagSelectViewHolder.checkBox.setChecked(true);
                tagSelectViewHolder.checkBox.setAlpha(1f);
                tagSelectViewHolder.nameView.setAlpha(1f);
            }
            // Each bound tag records its current row index in its own position field.
            tags.get(position).position = position;
            tagSelectViewHolder.checkBox.setOnCheckedChangeListener(tagSelectViewHolder);
            // The row index is also stored as the item view's tag.
            tagSelectViewHolder.itemView.setTag(position);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 2) {
            holder = new TagSelectViewHolder(inflater.inflate(R.layout.tag_all_item, parent, false));
            LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
        }

        return holder;
    }


    class TagSelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        public TextView nameView;
        public CheckBox checkBox;
        public RelativeLayout itemLayout;


        public TagSelectViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.edit_allText_item);
            checkBox = (CheckBox) itemView.findViewById(R.id.edit_check_tag);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.tag_all_item_child);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Uses the holder's live adapter position; a negative value (no position, e.g. while
            // the row is being removed) ends the handler.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }

            TagItem currentTag = tags.get(position);
            if (currentTag == null) {
                return;
            }

            if (currentTag.selected == 0) {

                // When the activity's check returns true the pick is refused: the tag stays at 0
                // and the box stays unchecked.
                if (activity.updateAddTagVisibility(tags, 0)) {
                    checkBox.setChecked(false);
                } else {

                    currentTag.selected = 1;
                }

            } else {

                currentTag.selected = 0;
            }


            // A full redraw makes checkboxes and alpha follow the flags before the activity resets
            // its fragment state and updates from the changed list.
            notifyDataSetChanged();

            activity.resetFragmentState();

            activity.updateAddTagVisibility(tags, 0);

        }

        /**
         * Same rule as onClick but driven by the box. Refusing a check calls setChecked(false),
         * which runs this listener again with false and sets the flag to 0.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }

            TagItem currentTag = tags.get(position);
            if (currentTag == null) {
                return;
            }

            if (isChecked) {
                if (activity.updateAddTagVisibility(tags, 0)) {
                    checkBox.setChecked(false);
                } else {

                    currentTag.selected = 1;
                }
            } else {

                currentTag.selected = 0;
            }


            notifyDataSetChanged();

            activity.resetFragmentState();

            activity.updateAddTagVisibility(tags, 0);

        }

    }


}
