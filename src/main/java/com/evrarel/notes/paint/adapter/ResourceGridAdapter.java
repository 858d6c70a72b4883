/*
 * Feeds a grid with cells showing the drawables whose names run b0 to b45. The constructor stores
 * their ids in order for getCount and getItemId. getView looks each id up again by name rather
 * than reading that list. Recycled cells are reused and only new cells are sized, each a quarter
 * of the screen width wide with its height taken from the image.
 */
package com.evrarel.notes.paint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Shared by the constructor loop and getView, so it only holds the result of whichever lookup
     * ran last.
     */
    private int resourceId;
    private List<Integer> itemIds = new ArrayList<>();

    public ResourceGridAdapter(Context context) {
        this.context = context;
        // Looks up the drawables named b0 .. b45
        for (int i = 0; i < 46; i++) {
            resourceId = context.getResources().getIdentifier("b" + i, "drawable",
                    this.context.getPackageName());
            itemIds.add(resourceId);
        }
    }

    @Override
    public int getCount() {
        return itemIds.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Setup steps below run only when a cell is inflated, since recycled cells keep their
        // scale type and layout.
        boolean creation = (convertView == null);
        if (creation) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.paint_img_layout, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.displaygridphoto);

        if (creation) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // For example, a 1080-pixel screen gives cells 270 pixels wide, with the height
            // following the image.
            imageView.setLayoutParams(
                    new LinearLayout.LayoutParams(AppUtils.getScreenWidth(context) / 4,
                             LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // "b" + position is the same name the constructor resolved for this index, so the id
        // matches itemIds.get(position).
        resourceId = context.getResources().getIdentifier(
                "b" + position, "drawable", context.getPackageName());
        imageView.setImageResource(resourceId);
        return convertView;
    }

}
