/*
 * Queries MediaStore for JPEG and PNG images, and GIFs too when the args ask for them, newest
 * first, through a CursorLoader. load registers the loader with the activity's LoaderManager. When
 * the cursor arrives, toFolders builds the folder list and hands it to the callback. Each row is
 * matched against the buckets already seen, and every row also goes into the leading all-images
 * folder.
 */
package com.evrarel.notes.util;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.ImageFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of MediaStore in the background and hands them over on the main thread,
 * grouped into one ImageFolder per bucket, after a first folder holding all photos.
 */
public class PhotoLoader {

    public interface LoadCallback {
        void onLoaded(List<ImageFolder> folders);
    }

    /**
     * Loader id 0 goes to initLoader, so a second call from the same activity reuses the existing
     * loader and its args are not applied again.
     */
    public static void load(final FragmentActivity activity, Bundle args, final LoadCallback callback) {
        activity.getSupportLoaderManager().initLoader(0, args, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                // A null bundle counts as no GIFs. The selection then has two placeholders and the
                // args two types; with GIFs both grow to three, so the counts always match.
                boolean showGif = bundle != null && bundle.getBoolean("SHOW_GIF");
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED};
                String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?"
                        + (showGif ? " or " + MediaStore.Images.Media.MIME_TYPE + "=?" : "");
                String[] selectionArgs = showGif ? new String[]{"image/jpeg", "image/png", "image/gif"}
                        : new String[]{"image/jpeg", "image/png"};
                return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Runs on the main thread each time the loader delivers. The cursor is not closed
                // here.
                callback.onLoaded(toFolders(activity.getString(R.string.picker_all_image), cursor));
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * A fresh folder is built for every row only as a probe for indexOf, so grouping follows
     * ImageFolder's equals. If equals matches on the bucket key, rows A(bucket 1), B(bucket 2),
     * C(bucket 1) give folders 1:[A,C] and 2:[B], and ALL holds A, B, C with A as its cover.
     */
    private static List<ImageFolder> toFolders(String allName, Cursor cursor) {
        List<ImageFolder> folders = new ArrayList<>();
        ImageFolder all = new ImageFolder();
        all.setKey("ALL");
        all.setSubtitle(allName);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                ImageFolder folder = new ImageFolder();
                folder.setKey(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)));
                folder.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                int index = folders.indexOf(folder);
                if (index < 0) {
                    // Rows come newest first, so a folder's first image is its cover.
                    folder.setTitle(path);
                    folder.setTime(time);
                    folders.add(folder);
                } else {
                    folder = folders.get(index);
                }
                folder.addItem(id, path);
                // Only the first row, the newest image, sets the cover and time of the all-images
                // folder.
                if (all.getItems().isEmpty()) {
                    all.setTitle(path);
                    all.setTime(time);
                }
                all.addItem(id, path);
            } while (cursor.moveToNext());
        }
        // With a null or empty cursor the all-images folder is left out and an empty list is
        // returned.
        if (!all.getItems().isEmpty()) {
            folders.add(0, all);
        }
        return folders;
    }
}
