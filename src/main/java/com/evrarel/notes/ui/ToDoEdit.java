package com.evrarel.notes.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.io.InputStream;
import java.util.Locale;

public class ToDoEdit extends KeyWatcherEditText {
    public Context context;
    public int iconResId;
    private int paddingTwo;
    private int paddingSmallest;
    /**
     * Cached layout used for icon placement. getLayout can be null at construction, so onDraw
     * refetches it when the field is empty, as it also does after clearLayout.
     */
    private Layout layout;

    private ToDoEdit.SelectMarkListener selectMarkListener;

    InputStream inputStream = null;
    private Bitmap falseIcon = null;
    private Bitmap trueIcon = null;
    /**
     * 0 draws the unchecked icon and 1 the checked one.
     */
    private int checkedState = 0;

    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface SelectMarkListener {
        void onLayoutChanged(Layout layout);
    }

    public ToDoEdit(Context context) {
        super(context);
        this.context = context;
        iconResId = R.drawable.todo_edit_icon_f;
        initResources(context);
    }

    public ToDoEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        iconResId = R.drawable.todo_edit_icon_f;
        initResources(context);
    }

    public ToDoEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        iconResId = R.drawable.todo_edit_icon_f;
        initResources(context);
    }

    private void initResources(Context context) {
        paddingSmallest = getResources().getDimensionPixelSize(R.dimen.PaddingSizeSmallest);
        paddingTwo = getResources().getDimensionPixelSize(R.dimen.PaddingSizeTwo);

        // Both icon bitmaps are decoded once here and scaled on every draw.
        falseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.todo_edit_icon_f);
        trueIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.todo_edit_icon_t);
        layout = getLayout();
    }

    public void setChecked() {
        checkedState = 1;
        iconResId = R.drawable.todo_edit_icon_t;
        int todoEditTrueColor = ResourcesCompat.getColor(context.getResources(), R.color.todo_edit_true, null);
        setTextColor(todoEditTrueColor);
        invalidate();
    }

    public void setUnchecked() {
        checkedState = 0;
        iconResId = R.drawable.todo_edit_icon_f;
        int black = ResourcesCompat.getColor(context.getResources(), R.color.black, null);
        setTextColor(black);
        invalidate();
    }

    public void clearLayout() {
        layout = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int white = ResourcesCompat.getColor(context.getResources(), R.color.white, null);
        iconPaint.setColor(white);
        if (canvas != null) {
            super.onDraw(canvas);
            int left = getPaddingLeft();
            int top = getPaddingTop();
            // These padding-based offsets are partly replaced below: top is always recomputed, and
            // left is replaced for some languages.
            if(layout != null && layout.getLineCount() >= 0) {
                left += layout.getLineLeft(0);
                top += layout.getLineTop(0);
            }

            Rect bound = new Rect();
            if(layout == null) {
                layout = getLayout();
            }

            layout.getLineBounds(0, bound);
            // The icon is centred on the first line minus its descent. Bounds height 60 and
            // descent 12 give top 24 and a 38-pixel square (0.8 * 48, truncated).
            top = (bound.height() - layout.getLineDescent(0)) / 2;
            int w = (int) (0.8 * (bound.height() - layout.getLineDescent(0)));
            int h = w;
            // 阿拉伯语，波斯语时，特殊处理
            String langage = Locale.getDefault().getLanguage();
            if(langage.equals("ar") || langage.equals("fa") || langage.equals("iw")) {
                // left uses the screen width minus the unscaled icon width, not the scaled one.
                left = AppUtils.getScreenWidth(context) - falseIcon.getWidth() - (int) context.getResources().getDimension(R.dimen.ar_todo_padding);
            }

            if(checkedState == 0) {
                canvas.drawBitmap(ImageHelper.scaleBitmap(context, falseIcon, w, h), left, top, iconPaint);
            } else {
                canvas.drawBitmap(ImageHelper.scaleBitmap(context, trueIcon, w, h), left, top, iconPaint);
            }
            // 回调

            if(selectMarkListener != null) {
               // The listener gets the layout used for this draw.
               selectMarkListener.onLayoutChanged(layout);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Offset 0 is moved to the end of the 11-character prefix when the text is at least that
        // long. That setSelection reports the new offset, so this does not repeat, and super still
        // receives the original values.
        if(selStart == 0 && !TextUtils.isEmpty(getText())) {
            if("<TODO_MARK ".length() <= getText().length()) {
                setSelection("<TODO_MARK ".length());
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    // 设置右选择器监听器
    public void setOnRightSelectMark(SelectMarkListener listener) {
        selectMarkListener = listener;
    }
}
