/*
 * Lets a KeyWatcher intercept Enter and Delete, and routes the context menu's select-all and paste
 * to a listener. A keyboard may report those keys as key events, as committed newline text or as
 * deleteSurroundingText calls. onCreateInputConnection therefore wraps the base connection in
 * WatchingInputConnection. Each of those paths asks the watcher first and skips the real edit when
 * it returns true.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

@SuppressWarnings("unused")
public class KeyWatcherEditText extends HighlightEditText {

    private Context context;
    private KeyWatcher keyWatcher;
    private OnEditMenuItemClickListener editMenuListener = null;

    public KeyWatcherEditText(Context context) {
        super(context);
        this.context = context;
    }

    public KeyWatcherEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public KeyWatcherEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Without a base connection there is nothing to wrap, so null is passed on.
        if (conn != null) {
            return new WatchingInputConnection(conn, /* mutable */true);
        }
        return null;
    }

    private class WatchingInputConnection extends InputConnectionWrapper {

        /**
         * Records that the watcher consumed the last Enter or Delete ACTION_DOWN. The following
         * ACTION_UP is then swallowed as well, so the view never sees an unpaired up.
         */
        private boolean consumedKeyDown = false;

        public WatchingInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            boolean commitResult;
            // Any committed text that contains a newline counts as Enter. If the watcher consumes
            // it, the whole text is dropped; for example "ab\n" commits nothing.
            if (text.toString().contains("\n") && keyWatcher != null
                    && keyWatcher.onKey(KeyWatcherEditText.this, KeyEvent.KEYCODE_ENTER)) {
                commitResult = false;
            } else {
                commitResult = super.commitText(text, newCursorPosition);
            }
            return commitResult;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean deleteResult;
            // Every delete request from the keyboard is reported as KEYCODE_DEL, whatever
            // beforeLength and afterLength are.
            if (keyWatcher != null && keyWatcher.onKey(KeyWatcherEditText.this, KeyEvent.KEYCODE_DEL)) {
                deleteResult = false;
            } else {
                deleteResult = super.deleteSurroundingText(beforeLength, afterLength);
            }
            return deleteResult;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            boolean sendKeyResult = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || (event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                    // Consume this event if keyWatcher wishes
                    if (keyWatcher != null) {
                        consumedKeyDown = keyWatcher.onKey(KeyWatcherEditText.this,
                            event.getKeyCode());
                    }

                    if (consumedKeyDown) {
                        // A consumed ACTION_DOWN returns true without reaching the wrapped
                        // connection.
                        return sendKeyResult;
                    }
                }
            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                // Consume this event
                if (consumedKeyDown) {
                    // The next ACTION_UP, of any key, is swallowed once and the flag is reset.
                    consumedKeyDown = false;
                    return sendKeyResult;
                }
            }
            // All other key events reach the wrapped connection unchanged.
            sendKeyResult = super.sendKeyEvent(event);
            return sendKeyResult;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnEditMenuItemClick(OnEditMenuItemClickListener clickListener) {
        this.editMenuListener = clickListener;
    }

    public void setOnKeyWatcher (KeyWatcher keyWatcher) {
        this.keyWatcher = keyWatcher;
    }

    public interface KeyWatcher {
        public boolean onKey(EditText editText, int keyCode);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Select-all and paste go to the listener when one is set, and returning true skips the
        // default action. With no listener, or for any other id, super handles the item.
        switch (id) {
            case android.R.id.selectAll:     //选择全部
                if(editMenuListener != null){
                    editMenuListener.onSelectAll();
                    return true;
                }
                break;
            case android.R.id.paste:
                if(editMenuListener != null){
                    editMenuListener.onPaste();
                    return true;
                }
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    public interface OnEditMenuItemClickListener {
        void onSelectAll();
        void onPaste();
    }
}
