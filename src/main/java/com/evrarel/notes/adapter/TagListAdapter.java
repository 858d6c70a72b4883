/*
 * Adapts a list of TagItem rows for a side menu in a RecyclerView, with pinned tags from
 * NoteRepository.getTags placed at the front of items and default tags after them. Rows whose id
 * parses to one of -2 through -8 become fixed menu rows with their own icon, label and padding.
 * All other ids become tag rows showing a name and a count, highlighted when the id equals
 * selectedTagId. onBindViewHolder stores each TagItem as its row view's tag, and the single
 * onClick listener reads it back to move the selection and report the click. reloadAll and
 * insertPinnedTags set mode to 1 when pinned tags were put at the front; loadAllTags, or a
 * reloadAll that finds none, sets it to 0.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.MainActivity;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签适配器
 *
 */
public class TagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private MainActivity activity;

    private Context resourceContext;
    private List<TagItem> items;
    private List<TagItem> pinnedTags;
    private LayoutInflater inflater;

    public final int TYPE_TAG = 1;
    public final int TYPE_OTHER = 2;
    /**
     * Starts at -1, so before any selection only a tag row whose id parses to -1 is highlighted.
     */
    public long selectedTagId = -1;
    /**
     * Public and also overwritten by updateItems, so it holds whatever the last of those calls
     * set.
     */
    public int mode = 1;
    public OnTagClickListener listener;
    public TagListAdapter(Context context, MainActivity activity, List<TagItem> items) {
        this.context = context;
        this.items = items;
        // resourceContext is the same object as context; all resource lookups during binding go
        // through it.
        this.resourceContext = this.context;
        this.activity = activity;
        this.pinnedTags = new ArrayList<TagItem>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Reads the current pinned list, which reloadAll and insertPinnedTags replace with a fresh
     * repository result.
     */
    public int getPinnedCount()
    {
        return pinnedTags.size();
    }
    /**
     * Both lists are kept by reference, not copied. insertPinnedTags and reloadAll later clear
     * them, so a caller asks getPinnedCount() rather than reading its own list.
     */
    public void updateItems(int mode, List<TagItem> items, List<TagItem> pinnedTags) {
        this.items = items;
        this.pinnedTags = pinnedTags;
        this.mode = mode;
        notifyDataSetChanged();
    }


    /**
     * Rebinds every row, because the old and new highlighted rows are not tracked by position.
     */
    public void setSelectedTagId(long selectedTagId) {
        this.selectedTagId = selectedTagId;
        notifyDataSetChanged();
    }

    /**
     * Also resets the label colour to left_text_color, so callers that want left_other_text must
     * set it after this call.
     */
    public void bindIconAndLabel(ImageView imageView, TextView textView, int drawableId, String titleName) {
        imageView.setImageResource(drawableId);
        textView.setText(titleName);
        textView.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_text_color, null));
    }

    public void setListener(OnTagClickListener onTagClickListener) {
        this.listener = onTagClickListener;
    }

    /**
     * Acts only when the current pinned list is non-empty; with zero pinned tags the call does
     * nothing, even if the repository now has some. The fresh tags are prepended to items and
     * announced as one range inserted at position 0, sized to the new list, which may differ from
     * the old count.
     */
    public void insertPinnedTags() {
        int pinnedCount = this.pinnedTags.size();
        if(pinnedCount > 0) {
            this.pinnedTags.clear();
            this.pinnedTags = NoteRepository.getTags(1, activity.getStagState());
            this.items.addAll(0, this.pinnedTags);
            notifyItemRangeInserted(0, this.pinnedTags.size());
            this.mode = 1;
        }
    }


    //移除置顶
    public  void loadAllTags() {
        // pinnedTags is not cleared here, so getPinnedCount keeps its old size and a later
        // insertPinnedTags still runs and prepends pinned tags again.
        int pinnedCount = this.pinnedTags.size();
        int itemsCount = this.items.size();
        // The removed count works out to pinnedCount: with 12 items and 3 pinned, 12 - (12 - 3) =
        // 3. Rows 0..2 are therefore announced as removed before items is rebuilt from the default
        // tags.
        notifyItemRangeRemoved(0, itemsCount - (itemsCount-pinnedCount));
        this.items.clear();
        this.items.addAll(NoteRepository.getDefaultTags());
        this.mode = 0;
    }

    public int getMode() {
        return this.mode;
    }


    /**
     * 刷新所有标签
     */
    public void reloadAll() {
        // Items is refilled with the defaults before the pinned tags are fetched and prepended at
        // index 0, so pinned rows come first. Mode drops to 0 only when that fetch is empty, and
        // notifyDataSetChanged rebinds every row because all positions may shift.
        this.mode = 1;
        this.pinnedTags.clear();
        this.items.clear();
        this.items.addAll(NoteRepository.getDefaultTags());
        this.pinnedTags = NoteRepository.getTags(1, activity.getStagState());
        if (this.pinnedTags.size() == 0) {
            this.mode = 0;
        }
         this.items.addAll(0, this.pinnedTags);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // item.id must hold a decimal integer; any other text makes parseInt throw.
        int id = Integer.parseInt(items.get(position).id);
        // Exactly the seven ids -2 through -8 map to menu rows; -1, 0 and positive ids fall
        // through to tag rows.
        switch (id) {
            case -2:
            case -3:
            case -4:
            case -5:
            case -6:
            case -8:
            case -7:
                return TYPE_OTHER;
        }
        // 其它标签正常
        return TYPE_TAG;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagItem item = this.items.get(position);
        // Long.parseLong accepts values that Integer.parseInt in getItemViewType rejects, so ids
        // must also fit an int.
        long tagId = Long.parseLong(item.id);
        // onClick reads back the TagItem stored here, so it is set on every bind, which also keeps
        // recycled views current.
        holder.itemView.setTag(item);

        if (holder.getItemViewType() == TYPE_TAG) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            // Both branches set the background and the selected state, because a recycled holder
            // may still carry the previous row's highlight.
            if (tagId != selectedTagId) {
                viewHolder.layout.setBackgroundResource(R.drawable.left_ripple_color_bg);
                viewHolder.itemView.setSelected(false);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.left_ripple_color_bg_true);
                viewHolder.itemView.setSelected(true);
            }

            // Hide the count when it is zero
            if (!"99+".equals(item.content) && Integer.parseInt(item.content) == 0) {
                viewHolder.countText.setVisibility(View.GONE);
            } else {
                viewHolder.countText.setVisibility(View.VISIBLE);
            }
            // item.content is either "99+" or a decimal count. "99+" is tested first because parseInt
            // would throw on it; any other non-numeric text still throws above.
            viewHolder.countText.setText(item.content);
            viewHolder.title.setText(item.name);
            return;
        }
        // Menu rows: tagValue picks the icon, label, colour and padding below.
        int tagValue = Integer.parseInt(item.id);

        TrashTagViewHolder trashTagViewHolder = (TrashTagViewHolder) holder;
        // Defaults come first (left_other_padding top and bottom, divider hidden, left_text_color)
        // because a recycled holder can come from another menu row. Each branch then overrides
        // only what differs.
        trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding), trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        trashTagViewHolder.divider.setVisibility(View.GONE);
        trashTagViewHolder.label.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_text_color, null));

        if (tagValue == -2) {
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.trash_icon_f, resourceContext.getResources().getString(R.string.trash_tag));
            // Trash row: the bottom padding is set to shadow_width, and the label keeps
            // left_text_color.
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.shadow_width));
        } else if (tagValue == -3) {
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_share, resourceContext.getResources().getString(R.string.share_menu));
            trashTagViewHolder.label.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_other_text, null));
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        } else if (tagValue == -4) {
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_like, resourceContext.getResources().getString(R.string.rate));
            // The rate row is the only one that shows the divider; its top padding becomes
            // shadow_width and its label keeps left_text_color.
            trashTagViewHolder.divider.setVisibility(View.VISIBLE);
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.shadow_width),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        } else if (tagValue == -5) {
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_about, resourceContext.getResources().getString(R.string.set_about));
            trashTagViewHolder.label.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_other_text, null));
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        } else if (tagValue == -6) {
            // The help row sets no padding, so it keeps the defaults applied at the top of this
            // branch.
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_help, resourceContext.getResources().getString(R.string.help));
            trashTagViewHolder.label.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_other_text, null));

        } else if (tagValue == -8) {
            // Picks one of two icon and label pairs according to AppUtils.shouldUseGooglePlus;
            // both get left_other_text.
            if (AppUtils.shouldUseGooglePlus(resourceContext)) {
                bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_google, resourceContext.getResources().getString(R.string.goole_plus));
            } else {
                bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_facebook, resourceContext.getResources().getString(R.string.facebook));
            }
            trashTagViewHolder.label.setTextColor(ResourcesCompat.getColor(resourceContext.getResources(), R.color.left_other_text, null));
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        } else if (tagValue == -7) {
            // The -7 row keeps left_text_color; its padding call, like those for -3 and -5,
            // repeats the defaults.
            bindIconAndLabel(trashTagViewHolder.icon, trashTagViewHolder.label, R.drawable.home_left_manage, resourceContext.getResources().getString(R.string.left_menu_tag));
            trashTagViewHolder.container.setPadding(trashTagViewHolder.container.getPaddingLeft(),
                    (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding),
                    trashTagViewHolder.container.getPaddingRight(), (int) resourceContext.getResources().getDimension(R.dimen.left_other_padding));
        }

    }



    @Override
    public void onClick(View v) {
        if (v != null) {
            // The row's TagItem comes from the view tag set in onBindViewHolder; a view without
            // one is ignored.
            TagItem tag = (TagItem) v.getTag();
            if (tag != null) {
                final long id = Long.parseLong(tag.id);
                // Clicking -2 leaves the selection unchanged, but the click is still reported.
                // Every other id, menu ids included, becomes selectedTagId and triggers a full
                // rebind.
                if (id != -2L) {
                    setSelectedTagId(id);
                }
                if(this.listener != null) {
                    this.listener.onTagClicked(tag.name, id);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_OTHER) {
            View view = this.inflater.inflate(R.layout.left_trashtag_item, parent, false);
            holder = new TrashTagViewHolder(view);
        } else {
            View view = this.inflater.inflate(R.layout.left_addtag_item, parent, false);
            holder = new TagViewHolder(view);
        }
        // Every holder's itemView gets this adapter as its click listener, so all row clicks go
        // through onClick.
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    /**
     * Receives the clicked row's name and its id parsed as a long, including the menu ids -2
     * through -8.
     */
    public interface OnTagClickListener {
        void onTagClicked(String tagName, long tagId);
    }

    /**
     * Holder for every TYPE_OTHER row, not only the -2 row: icon, label, divider and the padded
     * container.
     */
    public class TrashTagViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public View divider;
        public TextView label;
        public ImageView icon;

        public TrashTagViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.trashTagImg);
            this.label = (TextView) itemView.findViewById(R.id.other_text);
            this.divider = itemView.findViewById(R.id.left_other_line);
            this.container = (LinearLayout) itemView.findViewById(R.id.left_other_child);
        }
    }

    /**
     * Holder for ordinary tag rows: the name, the count text and the layout whose background marks
     * the selection.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView countText;
        public RelativeLayout layout;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.tagText);
            this.countText = (TextView) itemView.findViewById(R.id.tagSize);
            this.layout = (RelativeLayout) itemView.findViewById(R.id.tagLayout);
        }
    }

}
