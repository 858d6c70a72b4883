/*
 * Fluent builder that collects picker options in a Bundle and launches PhotoPickerActivity for a
 * result. Each setter writes one extra and returns the builder so calls chain, and start sends
 * whatever has been set.
 */
package com.evrarel.notes.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrarel.notes.activity.PhotoPickerActivity;

/**
 * Starts PhotoPickerActivity with the extras it reads in onCreate.
 */
public class PhotoPickerBuilder {

    /**
     * Only options whose setter was called are present; the others are absent from the intent.
     */
    private final Bundle extras = new Bundle();

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public PhotoPickerBuilder setPhotoCount(int photoCount) {
        extras.putInt("MAX_COUNT", photoCount);
        return this;
    }

    public PhotoPickerBuilder setShowCamera(boolean showCamera) {
        extras.putBoolean("SHOW_CAMERA", showCamera);
        return this;
    }

    public PhotoPickerBuilder setShowGif(boolean showGif) {
        extras.putBoolean("SHOW_GIF", showGif);
        return this;
    }

    public PhotoPickerBuilder setPreviewEnabled(boolean previewEnabled) {
        extras.putBoolean("PREVIEW_ENABLED", previewEnabled);
        return this;
    }

    public PhotoPickerBuilder setGridColumnCount(int columnCount) {
        extras.putInt("column", columnCount);
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtras(extras);
        // The picked result comes back to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
