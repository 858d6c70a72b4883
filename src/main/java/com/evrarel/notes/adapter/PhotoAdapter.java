/*
 * Shows image records as a grid of square cells followed by one footer row, and reports cell taps
 * to an OnPhotoClickListener with the row index. Each cell's view uses the adapter itself as its
 * click handler. The row position is stored in the view's tag on bind and read back in onClick.
 * Every cell decodes through one loader built at a quarter of the screen width.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.NoteListFragment;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> implements View.OnClickListener{

    private Context context  = null;
    private LayoutInflater inflater;
    private OnPhotoClickListener itemClickListener;
    private NoteListFragment activity = null;
    private List<ImageRecord> photos = null;

    private ImageLoader.ImageLoadCallback imageLoader;

    /**
     * View type 0 is a photo cell, and type 1 is the trailing footer.
     */
    private int photoType = 0;
    private int footerType = 1;

    public PhotoAdapter(Context context, NoteListFragment activity, List<ImageRecord> photoList){
        this.context = context;
        this.photos = photoList;
        this.activity = activity;

        inflater = LayoutInflater.from(this.context);
        // A 1080 pixel wide screen decodes images at 270 pixels.
        imageLoader = ImageHelper.createDrawableLoader(this.context.getApplicationContext(), AppUtils.getScreenWidth(this.context) / 4);
    }

    /**
     * Swaps in the given list and refreshes every row.
     */
    public void setPhotos(List<ImageRecord> photoList) {
        this.photos = photoList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the photo count for the footer, so an empty list still shows the footer
        // row.
        return photos.size() + 1;
    }
    @Override
    public int getItemViewType(int position) {
        return position < photos.size() ? photoType : footerType;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == photoType) {
            PhotoViewHolder itemHolder = (PhotoViewHolder) holder;
            // Every row is bound, so a recycled view shows this row and carries its position.
            String url = photos.get(position).path;
            ViewGroup.LayoutParams para =  itemHolder.photoView.getLayoutParams();
            // Each cell is a quarter of the screen width on each side, for example 270 by 270 on a
            // 1080 pixel screen.
            para.width = AppUtils.getScreenWidth(context) / 4;
            para.height = AppUtils.getScreenWidth(context) / 4;
            itemHolder.photoView.setLayoutParams(para);
            // An empty or "image_null" path gets a centered placeholder instead of a load.
            if (!TextUtils.isEmpty(url) && !"image_null".equals(url)) {
                itemHolder.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemHolder.photoView.setImage(url);
            } else {
                itemHolder.photoView.setScaleType(ImageView.ScaleType.CENTER);
                itemHolder.photoView.setImageResource(R.drawable.image_null);
            }
            itemHolder.itemView.setTag(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == photoType) {
            View view = inflater.inflate(R.layout.item_photo_image, viewGroup, false);
            holder = new PhotoViewHolder(view);
            LollipopDrawablesCompat.setBackground(((PhotoViewHolder)holder).photoView, R.drawable.ripple_background_demo, null, true);
            // Only photo cells get the click handler; the footer never reports taps.
            view.setOnClickListener(this);
        } else {
            View view = inflater.inflate(R.layout.fooder_view, viewGroup, false);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.itemClickListener = listener;
    }
    @Override
    public void onClick(View view) {
        // Views without a tag are ignored, so only cells that were bound report a position.
        if (itemClickListener != null && view.getTag() != null) {
            itemClickListener.onPhotoClick(view, (int) view.getTag());
        }
    }

    /**
     * Implemented by the host to receive the tapped cell view and its row index.
     */
    public interface OnPhotoClickListener {
        void onPhotoClick(View view, int position);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public CacheImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (CacheImageView) itemView.findViewById(R.id.item_photoImageview);
            // Every cell uses the adapter's single loader.
            photoView.setDecoder(imageLoader);
        }

    }

    public class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
