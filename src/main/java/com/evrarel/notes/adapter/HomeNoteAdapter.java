/*
 * Shows NoteItem objects as cards in a RecyclerView, each with title, content, date, an optional
 * image with lock icon and a cloud sync-state icon. onCreateViewHolder inflates a card into a
 * HomeViewHolder, and onBindViewHolder hands it to bindNote, which leaves text widths, image and
 * title row to NoteViewBinder before setting the cloud icon and date itself. The same notes list
 * is read by binding and by click handling, changed by removeNote and setNoteDirty, and swapped
 * whole by setNotes. Tapping a card opens AgentActivity for that note's id and reports the
 * position to the SearchFragment.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader.ImageLoadCallback;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.SearchFragment;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.List;

public class HomeNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context context;
  private List<NoteItem> notes;
  private LayoutInflater inflater;
  private SearchFragment listener;
  private ImageLoadCallback imageCache;
  private int textWidth = 0;
  private int dateWidth = 0;
  private Drawable defaultIcon;
  private AppUtils.CenteredImageSpan iconHolder;

  public HomeNoteAdapter(Context context, SearchFragment listener, List<NoteItem> noteItems) {
    super();
    this.context = context;
    notes = noteItems;
    this.listener = listener;
    inflater = LayoutInflater.from(context);
    // The loader is built once per adapter and sized to a third of the screen width, so one loader
    // serves every card.
    imageCache = ImageHelper.createDrawableLoader(this.context.getApplicationContext(),
            AppUtils.getScreenWidth(context) / 3);
    // Both widths are screen width minus 174 dp; on a 1080 px screen at density 3 that is 1080 -
    // 522 = 558 px.
    textWidth = AppUtils.getScreenWidth(context) - AppUtils.dpToPx(context, 174);
    dateWidth = AppUtils.getScreenWidth(context) - AppUtils.dpToPx(context, 174);
    defaultIcon = ContextCompat.getDrawable(this.context, R.drawable.home_unlock_icon);
    // A drawable inside an image span draws only within its bounds, so they are set to the
    // intrinsic size before the single shared span is built.
    defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(), defaultIcon.getIntrinsicHeight());
    iconHolder = new AppUtils.CenteredImageSpan(defaultIcon);
  }


  public int getNoteCount() {
    return notes.size();
  }

  public void removeNote(int position) {
    // notes is the list the caller passed in, so removal changes that list too; notifyItemRemoved
    // then animates the row and shifts later positions.
    notes.remove(position);
    notifyItemRemoved(position);
  }

  public void bindNote(int i, HomeViewHolder viewHolder) {
    NoteItem note = notes.get(i);

    // Set text
    String imagePath = note.imagePath;
    boolean hasImage = !TextUtils.isEmpty(imagePath);
    boolean hasContent = !TextUtils.isEmpty(note.content);
    NoteViewBinder.setTextWidthsByFlag(hasImage, textWidth, dateWidth, viewHolder.titleView,
            viewHolder.contentView);
    NoteViewBinder.bindImageCard(hasContent, hasImage, viewHolder.imageView, viewHolder.lockIcon,
            imagePath, note, viewHolder.itemView, context, imageCache);
    // The returned offset positions the cloud icon
    int contentEnd = NoteViewBinder.bindTitleRow(hasContent,
            note.content, context, note, viewHolder.titleView, viewHolder.contentView,
            viewHolder.dateView, iconHolder);
    // The cloud icon appears only when the "could_note_key" preference is true; syncState 1 picks
    // the upload icon and every value other than 0 or 1 picks the conflict icon, placed at the x
    // offset from bindTitleRow.
    if (AppUtils.getPrefBoolean(context, "could_note_key", false)) {
      if (note.syncState == 0) { // 正常
        viewHolder.cloudIcon.setVisibility(View.GONE);
      } else {
        viewHolder.cloudIcon.setX(contentEnd);
        viewHolder.cloudIcon.setVisibility(View.VISIBLE);
        if (note.syncState == 1) { // 未上传
          viewHolder.cloudIcon.setImageDrawable(
                  ContextCompat.getDrawable(context, R.drawable.upload_icon));
        } else { // 冲突
          viewHolder.cloudIcon.setImageDrawable(
                  ContextCompat.getDrawable(context, R.drawable.conflict_icon));
        }
      }
    } else {
      viewHolder.cloudIcon.setVisibility(View.GONE);
    }

    // note.id must parse as an integer or binding throws; for ids below 5 whose date is unchanged,
    // this relative time replaces the date text bindTitleRow set.
    if (Integer.parseInt(note.id) < 5) {
      if (NoteRepository.isDateUnchanged(note.id)) {
        viewHolder.dateView.setText(
                AppUtils.getRelativeTime(context, NoteRepository.getModifiedDate(note.id)));
      }
    }


    // Records the bound position on the card view as an Integer.
    viewHolder.itemView.setTag(Integer.valueOf(i));
  }

  public void setNotes(List<NoteItem> notes) {
    this.notes = notes;
    notifyDataSetChanged();
  }

  public void setNoteDirty(int position) {
    NoteItem item = notes.get(position);
    item.dirty = true;
    // Only the changed row is rebound rather than the whole list.
    notifyItemChanged(position);
  }

  @Override public int getItemCount() {
    return notes.size();
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindNote(position, (HomeViewHolder) holder);
  }

  /**
   * The second argument is RecyclerView's view type; it goes unused because every row inflates the
   * same card layout.
   */
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
    View view = inflater.inflate(R.layout.cardview_all_item, parent, false);
    RecyclerView.ViewHolder holder = new HomeViewHolder(view);
    LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
    return holder;
  }

  /**
   * Being an inner class lets the click handler read the adapter's notes, context and listener
   * directly.
   */
  public class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView titleView;
    public TextView dateView;
    public TextView contentView;
    public CacheImageView imageView;
    public ImageView lockIcon;
    public ImageView cloudIcon;

    public HomeViewHolder(View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.card_item_message);
      dateView = (TextView) itemView.findViewById(R.id.card_item_date);
      contentView = (TextView) itemView.findViewById(R.id.card_item_message_content);
      imageView = (CacheImageView) itemView.findViewById(R.id.card_item_image);
      lockIcon = (ImageView) itemView.findViewById(R.id.home_lock_icon);
      cloudIcon = (ImageView) itemView.findViewById(R.id.home_item_could_icon);
      itemView.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
      int position = getAdapterPosition();
      // getAdapterPosition returns -1 while a row is being removed or not yet laid out, so such
      // clicks are ignored, and the size check keeps get off an empty list.
      if (position >= 0 && notes.size() != 0) {
        NoteItem note = notes.get(position);
        if (note != null) {
          // The intent carries the constant 1 and the note's parsed id; the listener then receives
          // the tapped position.
          context.startActivity(
              AgentActivity.createSearchIntent(context, 1, Integer.parseInt(note.id)));
          listener.setPosition(position);
        }
      }
    }
  }
}
