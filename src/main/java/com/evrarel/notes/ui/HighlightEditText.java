package com.evrarel.notes.ui;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.NoteEditAdapter;

import java.util.ArrayList;

public class HighlightEditText extends EditText {
    private int selectionStart;
    private int selectionEnd;
    /**
     * Mirror of the watchers added through this class, kept so that highlightRangeWithForce can
     * detach them around setText and restore them afterwards.
     */
    private ArrayList<TextWatcher> textWatchers;

    private Point dragPoint = new Point();
    private boolean enabledFlag;
    private boolean todoType;

    public HighlightEditText(Context context) {
        super(context);
    }

    public HighlightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 关闭侦听器
    private void removeWatchers() {
        if(textWatchers != null) {
            for (TextWatcher textWatcher : textWatchers) {
                super.removeTextChangedListener(textWatcher);
            }
        }
    }

    // 重启侦听器
    private void restoreWatchers() {
        if(textWatchers != null) {
            for (TextWatcher textWatcher : textWatchers) {
                super.addTextChangedListener(textWatcher);
            }
        }
    }

    // 判断是否TODO类型
    private boolean isTodoType() {
        return todoType;
    }

    // 获取拖拽时偏移量
    public int getOffsetForDrag(SelectionRecyclerView selectionRecyclerView, int x, int y) {
        Point point = selectionRecyclerView.getPointForView(this);
        // Only x is moved from list coordinates into this view, so y must already be relative to
        // this view. getOffsetForPosition returns -1 when there is no layout, and that is clamped
        // to 0.
        x -= point.x;
        int offset = getOffsetForPosition(x, y);
        if(offset < 0) {
            offset = 0;
        }
        return offset;
    }

    // 获取拖拽时坐标
    public Point getPointForDrag(SelectionRecyclerView selectionRecyclerView, int currentMarker, int x, int y) {
        int markerOffset = 0;
        long time = System.currentTimeMillis();
        Point point = selectionRecyclerView.getPointForView(this);

        x -= point.x;
        int offsetForDrag = getOffsetForPosition(x, y);
        if(offsetForDrag < 0) {
            offsetForDrag = 0;
        }

        if(currentMarker == 0) {
            // TODO类型时，落在标记内的起点取文本开头
            if(!isTodoType() || offsetForDrag >= "<TODO_MARK ".length()) {
                markerOffset = offsetForDrag;
            }
            // When no end has been recorded yet, the range runs to the end of the text.
            if(getSelectionTextEnd() == 0) {
                this.selectionEnd = getText().length();
            }
            // Null means the range was rejected or unchanged and nothing was redrawn.
            if(!highlightRange(markerOffset, getSelectionTextEnd())) return null;
        } else {
            if(!highlightRange(getSelectionTextStart(), offsetForDrag)) return null;
            markerOffset = offsetForDrag;
        }

        // The returned y is the bottom of markerOffset's line in this view's coordinates. x comes
        // from offsetForDrag and is shifted back into list coordinates. The same Point object is
        // reused on every call.
        int line = getLayout().getLineForOffset(markerOffset);
        x = (int) getLayout().getPrimaryHorizontal(offsetForDrag);
        y = getLayout().getLineBottom(line);
        dragPoint.set(x + point.x, y);
        return dragPoint;
    }

    // 高亮选择的文本
    public boolean highlightRange(int begin, int end) {
        return highlightRangeWithForce(begin, end, false);
    }

    // 高亮选择的文本, 强制刷新
    public boolean highlightRangeWithForce(int begin, int end, boolean force) {
        // Rejects reversed or empty ranges except the empty range at 0: (5,2) and (3,3) fail,
        // while (0,0) passes.
        if(begin > end || (begin == end && begin != 0)) return false;
        if(!force && (begin == selectionStart && end == selectionEnd)) return false;

        // Built from toString, so earlier spans, including the previous highlight, are dropped.
        SpannableString spannableString = new SpannableString(getText().toString());
        int length = spannableString.length();

        // Clamped into the text: with length 10, (-2,15) becomes (0,10). The stored range is
        // updated even when the check below then fails, as with (12,15), which becomes start 12
        // and end 10.
        selectionStart = begin < 0 ? 0 : begin;
        selectionEnd = end >= length ? length : end;
        // TODO设置
        if(isTodoType())
            spannableString.setSpan(NoteEditAdapter.textSpan, 0, "<TODO_MARK ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(selectionStart > selectionEnd) return false;

        int selected = ResourcesCompat.getColor(getResources(), R.color.picture_selected_tintcolor, null);
        spannableString.setSpan(new BackgroundColorSpan(selected), selectionStart, selectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Detached so that the setText call below does not reach the watchers.
        removeWatchers();
        setText(spannableString);
        restoreWatchers();
        return true;
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        if(textWatchers == null)
            textWatchers = new ArrayList<>();
        textWatchers.add(watcher);
    }

    public int getSelectionTextEnd() {
        return selectionEnd;
    }

    public int getSelectionTextStart() {
        return selectionStart;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Going through super keeps enabledFlag true, because the override would record the
            // intermediate false.
            if(enabledFlag) {
                // 强制关闭和开启视图
                super.setEnabled(false);
                super.setEnabled(enabledFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        if(textWatchers != null)
            textWatchers.remove(watcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabledFlag = enabled;
        super.setEnabled(enabled);
    }

    public void setTodoType(boolean flg) {
        this.todoType = flg;
    }
}
