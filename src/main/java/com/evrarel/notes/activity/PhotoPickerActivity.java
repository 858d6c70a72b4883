/*
 * Opens a photo picker by reading its options from intent extras and passing them to a
 * PhotoPickerFragment as the content. The back key first asks the fragment to close an open panel,
 * and it closes the screen only when no panel was shown.
 */
package com.evrarel.notes.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.evrarel.frame.BaseActivity;

import java.util.ArrayList;

public class PhotoPickerActivity extends BaseActivity {
    /**
     * These defaults match the ones used when the extras are missing: up to 9 photos in 3 columns.
     */
    private int maxCount = 9;
    private boolean showGif = false;
    private PhotoPickerFragment picker;
    private int columnCount = 3;
    private ArrayList<String> originalPhotos = null;

    public void setShowGif(boolean showGif) {
        this.showGif = showGif;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showCamera = this.getIntent().getBooleanExtra("SHOW_CAMERA", true);
        boolean showGif = this.getIntent().getBooleanExtra("SHOW_GIF", false);
        boolean previewEnable = this.getIntent().getBooleanExtra("PREVIEW_ENABLED", true);
        this.setShowGif(showGif);
        this.maxCount = this.getIntent().getIntExtra("MAX_COUNT", 9);
        this.columnCount = this.getIntent().getIntExtra("column", 3);
        this.originalPhotos = this.getIntent().getStringArrayListExtra("ORIGINAL_PHOTOS");
        this.picker = PhotoPickerFragment.newInstance(showCamera, showGif, previewEnable, this.columnCount, this.maxCount, this.originalPhotos);
        this.setContentFragment(this.picker);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // hidePanelIfShown is called only for a first back press, and when it returns true the
        // press is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && this.picker.hidePanelIfShown()) {
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
