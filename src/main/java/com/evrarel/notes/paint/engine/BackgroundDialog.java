/*
 * Modal picker that shows the bundled background images in a grid. A tap decodes the chosen
 * drawable, hands it to the shared drawing view and closes the dialog.
 */
package com.evrarel.notes.paint.engine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrarel.notes.paint.PaintMainActivity;
import com.evrarel.notes.paint.adapter.ResourceGridAdapter;
import com.evrarel.notes.util.AppUtils;

/**
 * Grid of the background pictures (ResourceGridAdapter); the one tapped becomes the canvas
 * background of the drawing view.
 */
public class BackgroundDialog extends Dialog {

    public BackgroundDialog(Context context, int themeResId) {
        super(context, themeResId);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        // With AUTO_FIT and each column a quarter of the screen width, about four columns fit,
        // e.g. 270 px columns on a 1080 px screen.
        grid.setColumnWidth(AppUtils.getScreenWidth(context) / 4);
        grid.setAdapter(new ResourceGridAdapter(context));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the item id is the drawable resource id
                PaintMainActivity.sDrawView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), (int) id));
                dismiss();
            }
        });
        setContentView(grid);
    }
}
