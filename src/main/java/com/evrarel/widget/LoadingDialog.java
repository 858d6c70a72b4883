/*
 * Wraps a Dialog holding an inflated loading layout, in the same style as ConfirmDialog. The
 * setters pass straight through to the dialog or its message view, so the message can change while
 * the dialog is shown.
 */
package com.evrarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrarel.mixnote.R;

/** A spinner with a message. */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView messageView;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.confirm_dialog);
        // Inflated without a parent, so the root element's layout_ attributes are ignored.
        View layout = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        messageView = (TextView) layout.findViewById(R.id.loading_dialog_message);
        dialog.setContentView(layout);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        // Reports the wrapped Dialog's own state.
        return dialog.isShowing();
    }
}
