/*
 * Shows a grid of images from the current folder of a group list held by BaseNoteAdapter, with an
 * optional camera cell first, and tracks which images are selected. The column count sets the
 * pixel width at which images decode. The adapter itself acts as the decoder for image cells.
 * Binding maps each grid position to an item, shifted by one when the camera cell is shown. Taps
 * on an image toggle its selection through the base class and report the new state and selected
 * count to selectListener. Taps on the camera cell go to cameraClickListener.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.ImageFolder;
import com.evrarel.notes.data.ItemData;
import com.evrarel.notes.ui.ItemActionListener;
import com.evrarel.notes.ui.SelectableMarker;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.BitmapDecoder;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends BaseNoteAdapter<RecyclerView.ViewHolder> implements ImageLoader.ImageLoadCallback {

    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * Width of one grid column in pixels, used as the target size when loadDrawable decodes an
     * image.
     */
    private int columnWidth;

    /**
     * 选中状态监听
     */
    public ItemActionListener selectListener = null;
    /**
     * When set, tapping the photo itself also toggles its selection mark.
     */
    public SelectableMarker previewListener = null;

    public View.OnClickListener cameraClickListener = null;

    /**
     * 是否展示拍照
     */
    private boolean showCamera = true;

    private boolean selectable = true;


    private int columns = 3;
    private int mode = 0;

    public ImagePickerAdapter(Context context, List<ImageFolder> groups) {
        this.groups = groups;
        this.context = context;

        inflater = LayoutInflater.from(context);

        // Starts with three columns; the four-argument constructor measures again with its own
        // count.
        configureColumns(context, this.columns);
    }

    public ImagePickerAdapter(Context context, List<ImageFolder> groups, ArrayList<String> selectedIds, int columns) {
        // The basic setup runs first, so the grid is measured for three columns and then for the
        // requested count.
        this(context, groups);

        configureColumns(context, columns);
        setPreselected(selectedIds);
    }

    private void configureColumns(Context context, int columns) {
        this.columns = columns;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Integer division of the display width: 1080 pixels over 3 columns gives 360 per column.
        // A column count of 0 throws ArithmeticException here.
        columnWidth = outMetrics.widthPixels / columns;
    }


    private void setPreselected(ArrayList<String> selectedPhotos) {
        this.selectedIds = selectedPhotos;
    }



    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.picker_item_photo, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(view);

        // View type 100 is the camera cell. It hides the selection mark, centers its icon and
        // forwards button taps to cameraClickListener. The listener is read at tap time, so one
        // set later still takes effect.
        if (viewType == 100) {
            viewHolder.selectedMark.setVisibility(View.GONE);
            viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraClickListener != null) {
                        cameraClickListener.onClick(v);
                    }
                }
            });
        }

        // Image requests from this view go through loadDrawable below, decoded at column width.
        viewHolder.imageView.setDecoder(this);

        return viewHolder;
    }

    @Override
    public Drawable loadDrawable(Object data) {
        Drawable d = null;
        // Only string paths are decoded; null or any other data gives a null drawable.
        if (data != null && data instanceof String) {
            d = new BitmapDrawable(context.getResources(), BitmapDecoder.decodeImage((String) data, columnWidth));
        }

        return d;
    }

    public ArrayList<String> getSelectedPaths() {
        // Filled in the order of the base class's selectedItems list, one path per selected item.
        ArrayList<String> paths = new ArrayList<String>(getSelectedCount());
        for (ItemData item : selectedItems) {
            paths.add(item.getPath());
        }
        return paths;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }



    public void setCameraClickListener(View.OnClickListener listener) {
        this.cameraClickListener = listener;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CacheImageView imageView;

        private View selectedMark;

        private Button selectButton;

        private ItemData item;
        private boolean selected;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (CacheImageView) itemView.findViewById(R.id.iv_photo);
            selectButton = (Button) itemView.findViewById(R.id.iv_photo_btn);
            selectedMark = itemView.findViewById(R.id.v_selected);
            imageView.setDecoder(ImageHelper.createDrawableLoader(context.getApplicationContext(), AppUtils.getScreenWidth(context) / 4));
        }

        public void bindItem(ItemData item, boolean checked) {
            this.item = item;
            this.selected = checked;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_photo_btn) {
                if (previewListener != null) {
                    // Tapping the photo runs the mark's click, which toggles selection through the
                    // branch below. Without a preview listener the tap does nothing.
                    selectedMark.performClick();
                }

            } else if (v.getId() == R.id.v_selected) {
                // getAdapterPosition is negative while the holder is not bound to a row; the tap
                // is then dropped.
                int position = getAdapterPosition();
                if (position >= 0 && selectListener != null) {
                    toggleItem(item);
                    selectedMark.setSelected(item.checked);
                    // Reports the checked flag and the selected count after the toggle.
                    selectListener.onItemAction(position, item, item.checked, getSelectedItems().size());
                }
            }
        }
    }




    public void setSelectListener(ItemActionListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setPreviewListener(SelectableMarker previewListener) {
        this.previewListener = previewListener;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }


    public boolean isCameraShown() {
        // The camera cell appears only in group index 0, and only while showCamera is set.
        return showCamera && currentGroup == 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // An empty group list gives zero images without asking for the current children.
        if (groups.size() != 0) {
            count = getCurrentChildren().size();
        }

        // For example, 10 images in group 0 with the camera shown gives 11 cells.
        return isCameraShown() ? count + 1 : count;
    }

    // 100 is the camera item, 101 an image item
    @Override
    public int getItemViewType(int position) {
        return isCameraShown() && position == 0 ? 100 : 101;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImageViewHolder((ImageViewHolder) holder, position);
    }

    public void bindImageViewHolder(ImageViewHolder holder, int position) {
        boolean isImage = getItemViewType(position) == 101;
        if (isImage) {
            ItemData item;
            List<ItemData> items = getCurrentChildren();
            // With the camera in cell 0, grid cell 5 shows image 4.
            if (isCameraShown()) {
                item = items.get(position - 1);
            } else {
                item = items.get(position);
            }

            holder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.image_picker_item_color));
            holder.imageView.setImage(item.getPath());
            boolean checked = isChecked(item);
            holder.bindItem(item, checked);
            // Listeners are cleared and reattached on every bind, so both clicks reach this
            // holder, whose item was just replaced.
            holder.selectedMark.setOnClickListener(null);
            holder.selectButton.setOnClickListener(null);
            holder.selectedMark.setSelected(checked);
            holder.imageView.setSelected(checked);
            holder.selectedMark.setOnClickListener(holder);
            holder.selectButton.setOnClickListener(holder);

        } else {
            // The camera cell shows the fixed camera icon and loads no path.
            holder.imageView.setImageResource(R.drawable.picker_camera);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((ImageViewHolder) holder);
    }

    public void recycleViewHolder(ImageViewHolder holder) {
        // Hands recycling straight to BaseNoteAdapter.
        super.onViewRecycled(holder);
    }


}
