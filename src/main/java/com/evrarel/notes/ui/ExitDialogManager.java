/*
 * Shows a confirm dialog through a lazily created shared instance and rebuilds the dialog only
 * when the calling activity changes. The yes button always calls AppUtils.openAppSettings with the
 * app's package name. When the latest call passed withExit, either button also dismisses the
 * dialog, drops it and finishes the activity.
 */
package com.evrarel.notes.ui;

import android.app.Activity;
import android.view.View;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.widget.ConfirmDialog;

public class ExitDialogManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built instance.
     */
    private static volatile ExitDialogManager instance = null;
    private ConfirmDialog dialog;
    private Activity dialogActivity;
    private boolean exitOnConfirm = false;

    private ExitDialogManager() {
    }

    public static ExitDialogManager getInstance() {
        if(instance == null) {
            synchronized (ExitDialogManager.class) {
                if(instance == null)
                    instance = new ExitDialogManager();
            }
        }
        return instance;
    }

    // 显示对话框
    public void showDialog(final Activity activity, String content, boolean withExit) {
        // Stored before the reuse branch because both button listeners read this field at click
        // time, so a reused dialog follows the newest call.
        exitOnConfirm = withExit;
        // The dialog is built once per activity and reused. Later calls from the same activity
        // change only the message and exit flag; another activity gets a dialog of its own.
        if(dialog != null && dialogActivity == activity) {
            dialog.setMessage(content);
            dialog.show();
            return;
        }

        dialogActivity = activity;
        dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.first_dialog_title);
        dialog.setMessage(content);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(exitOnConfirm) {
                    dialog.dismiss();

                    // Clearing the field makes the next showDialog build a fresh dialog instead of
                    // reusing the one tied to the finished activity.
                    dialog = null;
                    activity.finish();
                }
            }
        });

        dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openAppSettings(activity, AppUtils.getAppPackageName(activity));
                if(exitOnConfirm) {
                    dialog.dismiss();

                    dialog = null;
                    activity.finish();
                }
            }
        });
        dialog.show();
    }
}
