/*
 * Receives content that other apps send to or open with this app, passes it on, then closes
 * itself. onCreate dispatches on the intent action and MIME type: a single plain text or image
 * share, or several images, are each announced by an ordered broadcast and then opened in a new
 * edit screen built by AgentActivity, while a VIEW request for a file is forwarded to
 * ViewTextFileActivity when the file is small enough. sharedFile doubles as the success flag for
 * the VIEW path, and onPause also finishes the activity, so it does not linger once another screen
 * covers it.
 */
package com.evrarel.notes.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evrarel.frame.BaseActivity;
import com.evrarel.mixnote.R;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends BaseActivity {
    private File sharedFile = null;
    private String sharedPath;

    /**
     * Queries the content resolver for the single DATA column and returns its value from the first
     * row, or null when the query yields no rows; the cursor is closed before returning.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    public void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        // A share without the text extra starts neither the broadcast nor the editor.
        if (sharedText != null) {
            Intent iWidget = new Intent("com.evrarel.notes.widget.action.TAKE_SHARE_TEXT");
            iWidget.putExtra("_content", sharedText);
            sendOrderedBroadcast(iWidget, null);

            Intent iEdit = AgentActivity.createEditIntentWithTagContent(this,
                    1, -1, -1L,
                    sharedText);
            startActivity(iEdit);
        }
    }

    public void handleSharedImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // The stream is resolved to a file path first, and nothing is sent or started unless
            // that path exists on disk.
            String filePath = AppUtils.getRealPathFromUri(this, imageUri);
            if (AppUtils.fileExists(filePath)) {
                Intent iWidget = new Intent("com.evrarel.notes.widget.action.TAKE_SHARE_IMAGE");
                iWidget.putExtra("_image", filePath);
                sendOrderedBroadcast(iWidget, null);

                Intent iEdit = AgentActivity.createEditIntentWithImage(this,
                        1, -1, -1L,
                        filePath, "");
                startActivity(iEdit);
            }
        }
    }

    public void handleSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> filePaths = new ArrayList<>();

        // Unresolvable or missing files are dropped, so filePaths may be shorter than imageUris or
        // even empty; the broadcast and editor still start with that list whenever the extra is
        // present.
        if (imageUris != null) {
            int length = imageUris.size();
            for (int i = 0; i < length; i++) {
                String filePath = AppUtils.getRealPathFromUri(this, imageUris.get(i));
                if (AppUtils.fileExists(filePath)) {
                    filePaths.add(filePath);
                }
            }

            Intent iWidget = new Intent("com.evrarel.notes.widget.action.TAKE_SHARE_IMAGE");
            iWidget.putStringArrayListExtra("_images", filePaths);
            sendOrderedBroadcast(iWidget, null);

            Intent iEdit = AgentActivity.createEditIntentWithImages(this,
                    1, -1, -1L,
                    filePaths);
            startActivity(iEdit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        MyApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A null type skips both share branches; text is matched exactly, images by the image/
        // prefix, and a multiple share is handled only when its type is an image type.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            } else if(type.startsWith("image/")) {
                handleSharedImage(intent);
            }
        } else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSharedImages(intent);
            }
        } else if(Intent.ACTION_VIEW.equals(action) ) {
            Intent iTextView = new Intent(this, ViewTextFileActivity.class);
            // errId starts as the general error and is changed only for an oversized file; the
            // finally block shows whichever is set when sharedFile is null.
            int errId = R.string.warning_view_file_error;
            try {
                Uri uri = intent.getData();
                String fileUri = getIntent().getDataString();
                // If the intent carries no data or no path, sharedFile stays null and the finally
                // block reports the general error.
                if (uri != null && uri.getPath() != null) {
                    // For file scheme data the path is cut straight from the data string by
                    // dropping its first six characters; other schemes go through getPathFromUri.
                    if(fileUri.startsWith("file")) {
                        sharedPath = fileUri.substring(6, fileUri.length());
                    } else {
                        sharedPath = getPathFromUri(uri);
                    }

                    sharedFile = new File(sharedPath);
                    // Integer division gives whole kilobytes: a 513,023-byte file gives 500 and
                    // opens, one of 513,024 bytes gives 501 and is refused. A file that does not
                    // exist reports length 0 and passes.
                    if (sharedFile.length()/1024 <= 500L) {
                        iTextView.setData(intent.getData());
                        startActivity(iTextView);
                    } else {
                        sharedFile = null;
                        errId = R.string.warning_view_file_error_max_length;
                        // Returning here still runs the finally block, which shows the size
                        // warning and finishes.
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving the path, including one inside getPathFromUri, lands
                // here and is reported with the general error.
                sharedFile = null;
            } finally {
                if (sharedFile == null) {
                    AppUtils.showWarning(this, errId);
                    finish();
                }
            }
        }
        // Each path that has not returned ends here, so the activity closes right after handing
        // off, or after doing nothing for an unmatched action.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause closes this pass-through activity as soon as the screen it started
        // covers it.
        finish();
    }
}
