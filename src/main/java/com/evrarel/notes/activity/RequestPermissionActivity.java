/*
 * Asks at runtime, on API levels above LOLLIPOP_MR1, for the microphone and storage permissions
 * that recording needs, then reports the outcome by broadcast. onCreate picks one of three request
 * codes by which permissions are still missing, and onRequestPermissionsResult maps each code back
 * to its check. On success it broadcasts the recording start action, shows a toast and finishes;
 * on denial it shows an exit dialog naming the refused permission and broadcasts the request
 * action instead. On older API levels, or when nothing is missing, onCreate makes no request.
 */
package com.evrarel.notes.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evrarel.frame.BaseActivity;
import com.evrarel.frame.log.Logger;
import com.evrarel.mixnote.R;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.util.AppUtils;

public class RequestPermissionActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        initWindow();

        /**
         *动态请求权限
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Code 5 is used only when both READ_EXTERNAL_STORAGE and RECORD_AUDIO are missing; it
            // asks for all three permissions, WRITE_EXTERNAL_STORAGE included, and the result
            // handler reads indexes 0 to 2 in this same order.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        5);
            }else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {

                // Reached when reading storage is already granted but the microphone is not, so
                // only RECORD_AUDIO is requested under code 2.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        2);
            }else if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

                // Reached when the microphone is granted and only reading storage is missing;
                // WRITE_EXTERNAL_STORAGE is listed first, so grantResults[0] under code 3 refers
                // to it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
            }

        }
    }

    /**
     * grantResults[0] decides codes 2 and 3: RECORD_AUDIO for code 2 and WRITE_EXTERNAL_STORAGE
     * for code 3. Code 5 needs all three of its permissions granted. An empty array counts as a
     * denial. Any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
                finish();
            }else {
                ExitDialogManager.getInstance().showDialog(this,
                        getString(R.string.permission_error,getString(R.string.permission_mic)),
                        true);;
                // Only denial paths send this request action; granted paths send the start action
                // instead.
                broadcastRecordRequest();
            }
        }else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
                finish();
            }else {
                ExitDialogManager.getInstance().showDialog(this,
                        getString(R.string.permission_error,getString(R.string.permission_storage)),
                        true);;
                broadcastRecordRequest();
            }
        }else if (requestCode == 5) {
            // The length check guards the three index reads; a result array of two entries, for
            // example, falls to the denial branch without indexing.
            if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
                finish();
            }else {
                Logger.debug("!!>>>>>>>>>>>>group:", "permiss");
                ExitDialogManager.getInstance().showDialog(this,
                        getString(R.string.permission_error,
                                AppUtils.concat(new Object[]{getString(R.string.permission_mic),",",getString(R.string.permission_storage)})),
                        true);
                broadcastRecordRequest();
            }
        }

    }

    /**
     * Sends the start action as an unordered broadcast and confirms to the user with a toast; each
     * caller finishes the activity right after.
     */
    public void startRecording() {
        Intent intent =  new Intent("com.evrarel.notes.rec.call.start");
        sendBroadcast(intent);
        AppUtils.showToast(this, R.string.recording);
    }

    /**
     * Broadcasts the request action with no extras; each denial branch calls it after showing its
     * dialog.
     */
    public void broadcastRecordRequest() {
        Intent intent =  new Intent("com.evrarel.notes.rec.call.req.cilck");
        sendBroadcast(intent);
    }
}
