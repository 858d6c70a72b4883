/*
 * Lets the user select content that spans several RecyclerView items, drawing start and end
 * handles that can be dragged. Selection mode registers the view as its own item-touch listener.
 * Each draw places the handles at the stored points, shifted by the tops of the start and end
 * items, and keeps their rects for hit-testing the next ACTION_DOWN. During a drag, the item under
 * a probe point above the finger supplies a drop point through SelectionViewHolderCallback, and
 * the items between the old and new anchor are told that their selection changed. Holding a handle
 * near an edge auto-scrolls through this Runnable.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

/**
 * 内容选择RecyclerView
 * 能够选择每个Item中的内容片段
 */
public class SelectionRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener, Runnable {
    private GestureDetector gestureDetector;
    /**
     * Handle points: x is in this view's coordinates, and y is relative to the top of the start
     * item (for endPoint, the end item), because drawing adds that item's top.
     */
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Paint markerPaint;
    private Drawable markerLeft;
    private Drawable markerRight;
    /**
     * Full-bitmap source rect of the left marker. It is used to draw both handles and to size the
     * drag probe offset.
     */
    private Rect markerBounds;
    private boolean inSelectionMode;
    // 选择段落起始位置
    private int selectionStart;
    // 选择段落结束位置
    private int selectionEnd;
    // 选择锚定位置
    private int anchorPosition = -1;
    // 触摸到了哪里
    private int touchedMarker = -1;
    // 起始边缘坐标
    private Rect startMarkerRect;
    /**
     * Both marker rects are null unless the last draw reached the selection's start or end item.
     * Touch hit-testing in onInterceptTouchEvent relies on them.
     */
    private Rect endMarkerRect;
    // 边缘阈值
    private int edgeSlop = 0;
    // 滚动增量
    private int scrollDelta = 0;
    // Item最近更新的位置
    private int updatingPosition = RecyclerView.NO_POSITION;
    // 单击按下事件
    public DownTouchListener onDownTouchListener = null;
    // 选择位置回调
    public SelectionMarkerListener markerListener = null;

    public SelectionRecyclerView(Context context) {
        super(context);
        if(gestureDetector == null)
            gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    public SelectionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if(gestureDetector == null)
            gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    public SelectionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(gestureDetector == null)
            gestureDetector = new GestureDetector(context, new TapGestureListener());
    }


    // 自动滚动
    private void autoScroll() {
        // A negative scrollDelta scrolls toward the top, and a positive one toward the bottom.
        this.scrollBy(0, scrollDelta);
    }

    // 获取视图相对于目前视图在坐标
    public Point getPointForView(View view) {
        return AppUtils.getViewOffset(this, view);
    }

    // 重置选择位置
    public void resetPoints() {
        startPoint.set(0, 0);
        endPoint.set(0, 0);
    }

    // 设置起始位置
    public void setStartPoint(float x, float y) {
        moveStartPoint(x, y);
    }

    // 开始新有选择，设置选择模式
    public void startSelection(int startPosition, float x, float y, float endX, float endY) {
        // Both ends start on the same item; the start point uses (x, y) and the end point uses
        // (endX, endY).
        selectionStart = startPosition;
        selectionEnd = startPosition;
        moveStartPoint(x, y);
        moveEndPoint(endX, endY);
        setInSelectionMode(true);
    }

    // 设置选择区段
    public void setSelectionRange(int startPosition, int endPosition) {
        // Only the item positions change, so the handles are drawn at the previously stored
        // points.
        selectionStart = startPosition;
        selectionEnd = endPosition;
        setInSelectionMode(true);
    }

    public void dispatchDragToHolder(RecyclerView recyclerView, int x, int y) {
        // The probe sits three quarters of a marker height above the finger and half a marker
        // width toward the text. For example, a 40x60 marker touched at (200, 500) by the start
        // handle probes (220, 455).
        int probeY = (int) (y - markerBounds.height() * 0.75);
        int probeX;
        if(touchedMarker == 0) {
            probeX = x + (markerBounds.width() / 2);
        } else {
            probeX = x - (markerBounds.width() / 2);
        }
        View childView = recyclerView.findChildViewUnder(probeX, probeY);
        if(childView == null) return;

        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
        if(viewHolder == null) return;
        if(viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

        // Unlike a move in onTouchEvent, this applies no position limits and changes no selection
        // state. It only forwards the item-relative probe and the raw touch point.
        probeY = probeY - childView.getTop();
        if(viewHolder instanceof SelectionViewHolderCallback) {
            SelectionViewHolderCallback callback = (SelectionViewHolderCallback) viewHolder;
            callback.onDragSelection(this, touchedMarker, probeX, probeY, x, y);
        }

    }
    // 设置终止位置
    public void setEndPoint(float x, float y) {
        moveEndPoint(x, y);
    }

    /**
     * True while onSelectionChanged is being delivered to the item at the previous anchor. It is
     * also true before any handle is grabbed, because both fields then hold -1.
     */
    public boolean isSelectionPending() {
        return updatingPosition == anchorPosition;
    }

    // 移动起始点
    public void moveStartPoint(float x, float y) {
        startPoint.x = (int) x;
        startPoint.y = (int) y;
        invalidate();
    }

    // 移动终止点
    public void moveEndPoint(float x, float y) {
        endPoint.x = (int) x;
        endPoint.y = (int) y;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Handles are painted after the children so they sit on top of the item content.
        super.dispatchDraw(canvas);

        // Only the markers drawn in this pass can be grabbed.
        startMarkerRect = null;
        endMarkerRect = null;
        if(!inSelectionMode) return;
        // Both handle rects use the left marker's width and the right marker's height.
        int startMarkerWidth = markerLeft.getIntrinsicWidth();
        int startMarkerHeight = markerRight.getIntrinsicHeight();
        // 移动边缘
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int adapterPosition = getChildAdapterPosition(child);
            int top = child.getTop();
            int bottom = child.getBottom();

            // 起始位置
            if(adapterPosition == selectionStart) {
                Bitmap bitmap = ((BitmapDrawable) this.markerLeft).getBitmap();
                // The start handle hangs left of its point, with its right edge at startPoint.x.
                // The end handle hangs right of endPoint.x.
                startMarkerRect = new Rect(startPoint.x - startMarkerWidth, startPoint.y + top, startPoint.x, startPoint.y + top + startMarkerHeight);
                if(markerListener != null)
                    markerListener.onStartMarkerMoved(startMarkerRect);
                canvas.drawBitmap(bitmap, markerBounds, startMarkerRect, markerPaint);
            }
            // 终止位置
            if(adapterPosition == selectionEnd) {
                Bitmap bitmap = ((BitmapDrawable) this.markerRight).getBitmap();
                endMarkerRect = new Rect(endPoint.x, endPoint.y + top, endPoint.x + startMarkerWidth, endPoint.y + top + startMarkerHeight);
                if(markerListener != null)
                    markerListener.onEndMarkerMoved(endMarkerRect);
                canvas.drawBitmap(bitmap, markerBounds, endMarkerRect, markerPaint);
                // Children after the end item are not examined.
                break;
            }
        }

    }

    public Point getEndPoint() {
        return endPoint;
    }

    public int getSelectionPositionEnd() {
        return selectionEnd;
    }

    public int getSelectionPositionStart() {
        return selectionStart;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resources load on the first attach only. Both drawables must be BitmapDrawables for the
        // casts here and in dispatchDraw.
        if(markerLeft == null) {
            markerLeft = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_selection_marker_left, null);
            markerRight = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_selection_marker_right, null);
            markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            markerPaint.setColorFilter(
                new PorterDuffColorFilter(
                    ResourcesCompat.getColor(getResources(), R.color.accent_material_light, null),
                    PorterDuff.Mode.SRC_ATOP
                )
            );
            Bitmap bitmap = ((BitmapDrawable)markerLeft).getBitmap();
            markerBounds = new Rect(0 ,0, bitmap.getWidth(), bitmap.getHeight());
            edgeSlop = ViewConfiguration.get(getContext()).getScaledEdgeSlop();
            // The edge slop sets both the auto-scroll trigger zone and the number of pixels moved
            // per tick.
            scrollDelta = edgeSlop;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector sees every event, so single taps are still reported while no handle is
        // held.
        gestureDetector.onTouchEvent(e);
        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A marker that the last draw did not reach has a null rect and is not hit.
                try {
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    if (startMarkerRect != null && startMarkerRect.contains(x, y)) {
                        // touchedMarker is 0 for the start handle, 1 for the end handle and -1 for
                        // none. anchorPosition becomes the item of the grabbed handle.
                        touchedMarker = 0;
                        anchorPosition = selectionStart;
                    } else if(endMarkerRect != null && endMarkerRect.contains(x, y)) {
                        touchedMarker = 1;
                        anchorPosition = selectionEnd;
                    } else {
                        touchedMarker = -1;
                    }
                } catch (Exception ignore) {

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedMarker = -1;
                break;
        }

        // Returning true claims the gesture, so its later events go to onTouchEvent here instead
        // of to the children or to scrolling.
        return touchedMarker > -1;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedMarker = -1;
                // Releasing the handle cancels any pending auto-scroll.
                removeCallbacks(this);
                break;
            case MotionEvent.ACTION_MOVE:
                if(touchedMarker > -1) {
                    // Within edgeSlop of either edge, auto-scroll is posted. For example, with a
                    // slop of 24 and a height of 1000, y 990 scrolls down by 24 per tick.
                    if(y < edgeSlop) {
                        scrollDelta = -edgeSlop;
                        postDelayed(this, 100);
                    } else if(getHeight() - y < edgeSlop) {
                        scrollDelta = edgeSlop;
                        postDelayed(this, 100);
                    } else {
                        removeCallbacks(this);
                    }
                    int probeY = (int) (y - markerBounds.height() * 0.75);
                    int probeX;
                    if(touchedMarker == 0) {
                        probeX = x + (markerBounds.width() / 2);
                    } else {
                        probeX = x - (markerBounds.width() / 2);
                    }
                    View childView = rv.findChildViewUnder(probeX, probeY);
                    if(childView == null) return;

                    RecyclerView.ViewHolder viewHolder = rv.getChildViewHolder(childView);
                    if(viewHolder == null) return;
                    if(viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // 计算可用的Position
                    boolean markerLeftFlg = touchedMarker == 0;
                    int holderPosition = viewHolder.getAdapterPosition();
                    // The start handle may not move to an item after the end item, and the end
                    // handle may not move before the start item. For example, dragging the start
                    // onto item 7 while the end is on 5 is ignored.
                    if(markerLeftFlg && holderPosition > selectionEnd) return;
                    else if(!markerLeftFlg && selectionStart > holderPosition) return;

                    probeY = probeY - childView.getTop();
                    if(viewHolder instanceof SelectionViewHolderCallback) {
                        SelectionViewHolderCallback callback = (SelectionViewHolderCallback) viewHolder;
                        Point point = callback.getDropPoint(this, touchedMarker, probeX, probeY);
                        // A null drop point means the holder rejected the probe, so nothing
                        // changes.
                        if(point == null) return;

                        if(markerLeftFlg) {
                            moveStartPoint(point.x, point.y);
                            selectionStart = holderPosition;
                        } else {
                            selectionEnd = holderPosition;
                            moveEndPoint(point.x, point.y);
                        }
                        // 回调选择Item
                        int begin = Math.min(holderPosition, anchorPosition);
                        int end = Math.max(holderPosition, anchorPosition);

                        for(int i = begin; i <= end; i++) {
                            if(i == holderPosition) continue;
                            updatingPosition = i;
                            SelectionViewHolderCallback holder = (SelectionViewHolderCallback) findViewHolderForAdapterPosition(i);
                            if(holder == null) continue;

                            updatingPosition = i;
                            int flag = markerLeftFlg ? 1 : -1;

                            // ascend is true when the selection grows. Moving the start from 5 to
                            // 3 gives (3-5)*1 < 0 and notifies items 4 and 5. Moving the end from
                            // 8 to 6 gives (6-8)*(-1) > 0, so ascend is false.
                            boolean ascend = (holderPosition - anchorPosition) * flag < 0;

                            holder.onSelectionChanged(this, touchedMarker, ascend);
                        }
                        // Reset so that isSelectionPending no longer matches; the new position
                        // becomes the anchor for the next move.
                        updatingPosition = RecyclerView.NO_POSITION;
                        anchorPosition = holderPosition;
                    }
                }
                break;
        }
    }

    // 自动滚动
    @Override
    public void run() {
        // Scrolls one step, drops any duplicate posts and reschedules itself every 100 ms. This
        // continues until a release, a move away from the edge or leaving selection mode removes
        // it.
        autoScroll();
        removeCallbacks(this);
        postDelayed(this, 100);
    }

    // 设置选择模式
    public void setInSelectionMode(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
        if(inSelectionMode) {
            // Because it is its own item-touch listener, the view can intercept touches on the
            // handles only while selecting.
            addOnItemTouchListener(this);
        } else{
            removeOnItemTouchListener(this);
            // A marker held at an edge leaves auto-scroll posted; it ends with the selection.
            removeCallbacks(this);
        }
        invalidate();
    }

    // 注册触动回调
    public void setOnDownTouch(DownTouchListener onDownTouchListener) {
        this.onDownTouchListener = onDownTouchListener;
    }

    // 注册选择位置变化回调
    public void setOnSelectionMarker(SelectionMarkerListener listener) {
        markerListener = listener;
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(onDownTouchListener != null) {
                onDownTouchListener.onDownTouch(e.getX(), e.getY());
            }
            // The listener gets the tap's coordinates in this view before the click is performed.
            return SelectionRecyclerView.this.performClick();
        }
    }

    public interface DownTouchListener {
        void onDownTouch(float x, float y);
    }

    public interface SelectionMarkerListener {
        void onStartMarkerMoved(Rect rect);
        void onEndMarkerMoved(Rect rect);
    }

    public interface SelectionViewHolderCallback {
        /**
         * getDropPoint returns the point that the dragged handle moves to, or null to reject it.
         * onSelectionChanged is sent to each item passed over. onDragSelection receives forwarded
         * drags.
         */
        Point getDropPoint(SelectionRecyclerView recyclerView, int touchedMarker, int x, int y);
        void onSelectionChanged(SelectionRecyclerView recyclerView, int touchedMarker, boolean ascend);
        void onDragSelection(SelectionRecyclerView recyclerView, int markerSide, int x, int y, int touchX, int touchY);
    }
}
