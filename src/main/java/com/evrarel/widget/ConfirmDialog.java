/*
 * Wraps an Android Dialog built from one inflated layout. Each setter fills one part, makes it
 * visible and returns this for chaining. Parts that are never set keep the visibility the layout
 * gives them. Every way of closing goes through dismiss, which shares a main-thread handler with
 * dismissDelayed.
 */
package com.evrarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.mixnote.R;

/**
 * A dialog with a title, a message, an optional view and up to two buttons. A button runs its
 * listener (which may be null) and then dismisses the dialog.
 */
public class ConfirmDialog {
    private final Dialog dialog;
    private final View layout;
    private final TextView titleView;
    private final TextView messageView;
    private final ViewGroup customFrame;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread even when
     * dismissDelayed is called from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable lets removeCallbacks cancel exactly the pending delayed dismiss.
     */
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public ConfirmDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public ConfirmDialog(Context context, int style) {
        dialog = new Dialog(context, style);
        // Inflated without a parent, so the root element's layout_ attributes are ignored.
        layout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        titleView = (TextView) layout.findViewById(R.id.confirm_dialog_title);
        messageView = (TextView) layout.findViewById(R.id.confirm_dialog_message);
        customFrame = (ViewGroup) layout.findViewById(R.id.confirm_dialog_custom);
        positiveButton = (Button) layout.findViewById(R.id.confirm_dialog_positive);
        negativeButton = (Button) layout.findViewById(R.id.confirm_dialog_negative);
        dialog.setContentView(layout);
    }

    public ConfirmDialog setTitle(int resId) {
        // The text is read through the dialog's context, which carries the dialog's theme.
        return setTitle(dialog.getContext().getText(resId));
    }

    public ConfirmDialog setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessage(int resId) {
        return setMessage(dialog.getContext().getText(resId));
    }

    public ConfirmDialog setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(dialog.getContext().getText(resId), listener);
    }

    public ConfirmDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public ConfirmDialog setNegativeButton(int resId, View.OnClickListener listener) {
        setButton(negativeButton, dialog.getContext().getText(resId), listener);
        return this;
    }

    /**
     * A click always dismisses after the listener, so a listener cannot keep the dialog open.
     * Setting a button again replaces its earlier listener.
     */
    private void setButton(Button button, CharSequence text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Adds a view under the message; with replaceContent the view is the dialog's only content.
     */
    public ConfirmDialog setView(View view, boolean replaceContent) {
        if (replaceContent) {
            // Replacing the content detaches the inflated layout, so the title, message and
            // buttons set on it are no longer shown.
            dialog.setContentView(view);
        } else {
            customFrame.removeAllViews();
            customFrame.addView(view);
            customFrame.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public ConfirmDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ConfirmDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ConfirmDialog setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        // Adapts the PopupWindow listener to the dialog's listener; null clears any earlier one.
        dialog.setOnDismissListener(listener == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss();
            }
        });
        return this;
    }

    public void show() {
        // Cancels a pending delayed dismiss, so a reshown dialog is not closed by an older timer.
        handler.removeCallbacks(dismissTask);
        dialog.show();
    }

    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        dialog.dismiss();
    }

    /** Dismisses the dialog after the delay, unless it is shown or dismissed again before. */
    public void dismissDelayed(long delayMillis) {
        handler.removeCallbacks(dismissTask);
        // A new call restarts the delay rather than adding a second timer. For example,
        // dismissDelayed(2000) followed by dismissDelayed(500) closes once, 500 ms after the
        // second call.
        handler.postDelayed(dismissTask, delayMillis);
    }

    /** Drops a pending delayed dismiss and closes the dialog now. */
    public void reset() {
        dismiss();
    }
}
