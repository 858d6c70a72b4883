/*
 * Shows image folders as rows with a cover image, name and image count, and reports row taps to a
 * listener. The list given to the constructor sets the rows and their order. onCreateViewHolder
 * builds a holder that wires its own click handling and cover decoder. onBindViewHolder then gives
 * each holder the folder and row index it reports when tapped.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.ImageFolder;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter {

    private List<ImageFolder> directories = new ArrayList<>();

    private Context context  = null;
    /**
     * 目录监听
     */
    private AdapterView.OnItemClickListener itemClickListener = null;

    public DirectoryAdapter(Context context, List<ImageFolder> directories) {
        this.directories = directories;
        this.context = context;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    @Override
    public int getItemCount() {
        return directories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DirectoryViewHolder viewHolder = (DirectoryViewHolder) holder;
        viewHolder.bindFolder(directories.get(position), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_item_directory, parent, false);
        return new DirectoryViewHolder(view);
    }

    private class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CacheImageView coverView;
        public TextView nameView;
        public TextView countView;

        /**
         * Both are replaced on every bind, so a recycled holder always reports the row it
         * currently shows.
         */
        private ImageFolder folder;
        private int position;

        public DirectoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            coverView = (CacheImageView) itemView.findViewById(R.id.iv_dir_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_dir_name);
            countView = (TextView) itemView.findViewById(R.id.tv_dir_count);
            // Covers decode at a quarter of the screen width. Names allow 11 ems on screens wider
            // than 720 pixels and 8 otherwise: a 1080 pixel screen gives 11, and exactly 720 gives
            // 8.
            coverView.setDecoder(ImageHelper.createDrawableLoader(context.getApplicationContext(), AppUtils.getScreenWidth(context) / 4));
            nameView.setMaxEms(AppUtils.getScreenWidth(context) > 720 ? 11 : 8);
        }

        public void bindFolder(ImageFolder folder, int position) {
            this.position = position;
            this.folder = folder;
            coverView.setImage(folder.getCoverPath());
            nameView.setText(folder.getName());
            countView.setText(countView.getContext().getString(R.string.picker_image_count, String.valueOf(folder.getItems().size())));
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // There is no parent AdapterView here, so null is passed. The row index serves as
                // both position and id.
                itemClickListener.onItemClick(null, v, position, position);
            }
        }
    }

}
