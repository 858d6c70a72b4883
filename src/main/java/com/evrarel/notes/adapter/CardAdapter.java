/*
 * Binds a list of NoteItem to card rows in a RecyclerView and hands the layout of texts, image and
 * title row to NoteViewBinder. The widths, the unlock icon span and the image loader are computed
 * once in the constructor and shared by every row. Each holder remembers the position and note of
 * its last bind, and a tap opens AgentActivity with an intent built from that position. setItems
 * replaces the whole list and redraws every row.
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
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private List<NoteItem> notes;
	private ImageLoader.ImageLoadCallback imageCache;
	private LayoutInflater inflater;
	private Drawable unlockIcon;
	private AppUtils.CenteredImageSpan iconSpan;
	/**
	 * Screen width minus 88dp; for example, a 1080px screen at density 3 gives 1080 - 264 = 816px.
	 */
	private int cardWidth = 0;
	private int screenWidth = 0;

	public CardAdapter(Context context, List<NoteItem> items){
		this.notes = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
		cardWidth = AppUtils.getScreenWidth(this.context) - AppUtils.dpToPx(this.context, 88.0F);
		screenWidth = AppUtils.getScreenWidth(this.context);
		unlockIcon = ContextCompat.getDrawable(this.context, R.drawable.home_unlock_icon);
		// Bounds must be set before the drawable goes into a span, otherwise it draws with zero
		// size; one span instance is shared by all rows.
		unlockIcon.setBounds(0, 0, unlockIcon.getIntrinsicWidth(), unlockIcon.getIntrinsicHeight());
		iconSpan = new AppUtils.CenteredImageSpan(unlockIcon);
		// Images are decoded through a loader sized to a third of the screen width, which is 360px
		// on a 1080px screen.
		imageCache  = ImageHelper.createDrawableLoader(context.getApplicationContext(), AppUtils.getScreenWidth(context) / 3);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.cardview_all_item, parent, false);
		RecyclerView.ViewHolder holder = new CardViewHolder(itemView);
		// The ripple background is applied once per created holder, so recycled rows keep it
		// without rebinding.
		LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
		return holder;
	}

	@Override
	public int getItemCount() {
		return notes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem(position, (CardViewHolder) holder);
	}
	
	/**
	 * Stores the caller's list reference without copying it, so later changes to that list show up
	 * on the next bind.
	 */
	public void setItems(List<NoteItem> items){
		this.notes = items;
		notifyDataSetChanged();
	}

	public void bindItem(int i, CardViewHolder holder) {
		NoteItem item = notes.get(i);
		holder.bind(i, item);
		
		final String imgPath = item.imagePath;
		final boolean imgExists = !TextUtils.isEmpty(imgPath);
		final boolean contentExists = !TextUtils.isEmpty(item.content);
		
		// Text widths are set according to whether the note has an image path, using the
		// precomputed card and screen widths.
		NoteViewBinder.setTextWidthsByFlag(imgExists, cardWidth, screenWidth, holder.messageText, holder.contentText);
        NoteViewBinder.bindImageCard(contentExists, imgExists, holder.image, holder.lockIcon, imgPath, item, holder.itemView, context, imageCache);
        NoteViewBinder.bindTitleRow(contentExists, item.content, context, item, holder.messageText, holder.contentText, holder.dateText, iconSpan);
        
		// The tag holds the adapter index from this bind.
		holder.itemView.setTag(i);
	}

	class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public TextView messageText;
		public TextView dateText;
		public TextView contentText;
		public CacheImageView image;
		public int position;
        public NoteItem note;
        public ImageView lockIcon;

		public CardViewHolder(View itemView) {
			super(itemView);
			messageText = (TextView) itemView.findViewById(R.id.card_item_message);
			dateText = (TextView) itemView.findViewById(R.id.card_item_date);
			contentText = (TextView) itemView.findViewById(R.id.card_item_message_content);
			image = (CacheImageView) itemView.findViewById(R.id.card_item_image);
			lockIcon = (ImageView) itemView.findViewById(R.id.home_lock_icon);
			itemView.setOnClickListener(this);
		}

		/**
		 * Called on every bind, so a recycled holder's position and note change when it shows
		 * another item.
		 */
		public void bind(int position, NoteItem item){
			this.position = position;
			this.note = item;
		}

		@Override
		public void onClick(View v) {
			// Passes the bound position plus one, so the first card sends 1; the other two ints
			// are fixed values.
			context.startActivity(AgentActivity.createFragmentIntentWithIds(context,
                    4, position + 1, 2));
		}
	}
}
