/*
 * Feeds a grid with square cells showing a fixed run of drawables that the constructor resolves by
 * name once and keeps in order. getCount and getItemId read that list, and getView shows the image
 * for each position. getView reuses recycled cells and sizes only the cells it has just inflated.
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

public class PatternGridAdapter extends BaseAdapter {

    private Context context;
    private int resourceId;
    private List<Integer> itemIds = new ArrayList<>();

    public PatternGridAdapter(Context context) {
        this.context = context;
        // Looks up the drawables named p0 .. p318
        for (int i = 0; i < 319; i++) {
            // getIdentifier returns 0 when no drawable has the name, and that 0 is still added, so
            // the list always holds 319 entries.
            resourceId = context.getResources().getIdentifier("p" + i, "drawable",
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
        // Gives back the position itself, while getItemId returns the drawable id stored at that
        // index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // For example, position 5 returns the id that was looked up for "p5".
        return itemIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already has its scale type and size, so that setup runs only for a newly
        // inflated cell.
        boolean creation = convertView == null;
        if (creation) {
            convertView = LayoutInflater.from(context).inflate(R.layout.paint_img_layout, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.displaygridphoto);

        if (creation) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The cell side is a tenth of the screen width, cut down by integer division: on a
            // 1080-pixel screen each cell is 108 by 108.
            imageView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            AppUtils.getScreenWidth(context) / 10, AppUtils.getScreenWidth(context) / 10));
        }
        // Runs on every call because a recycled cell may still show another position's pattern.
        imageView.setImageResource(itemIds.get(position));
        return convertView;
    }

}
