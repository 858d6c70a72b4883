package com.evrarel.notes.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrarel.frame.log.Logger;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.NoteEditFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Captures a RecyclerView taller than the screen by scrolling it one height at a time. A first
 * pass only counts pages. A second pass scrolls back to the top and saves each screen as a JPEG. A
 * worker thread then stitches the pages into one PNG. The scroll listener records the last scroll
 * distance so the final, shorter page can be cropped.
 */
public class LongScreenshot extends RecyclerView.OnScrollListener implements Runnable {
    private static final int MSG_SCROLL = 4097;
    private static final int MSG_LOAD_FROM = 4098;
    private static final int MSG_CANCEL_CAPTURE_VIEW = 4099;
    private static final int MSG_UPDATE_PERCENT = 4100;

    private NoteEditFragment host;
    private RecyclerView rv;
    private ImageView iv;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private CaptureCallback callback;
    private int lastBottom;
    private Context context;
    /**
     * Output width cap in pixels. Wider lists are scaled down to it; narrower ones keep their own
     * width.
     */
    private float referenceWidth = 1080;
    private Handler handler;
    private int top;
    private boolean firstOverlay = true;
    private int pageCount = 0;
    private float percent = 0;
    private ArrayList<String> pages = new ArrayList<>();
    private File mOutdir;

    /**
     * Construct a {@link LongScreenshot} object. This class will attempt to save the bitmap files to
     * a cache directory
     * @param rv The {@link RecyclerView} instance that will be captured.
     * @param host The fragment hosting the capture.
     */
    public LongScreenshot(RecyclerView rv, NoteEditFragment host) {
        this(rv, null, host);
    }

    /**
     * Construct a {@link LongScreenshot} object.
     * @param rv The {@link RecyclerView} instance that will be captured.
     * @param outdir The directory to which the captured bitmaps will be saved.
     * @param host The fragment hosting the capture.
     */
    public LongScreenshot(RecyclerView rv, File outdir,
                          NoteEditFragment host) {
        context = rv.getContext();
        this.rv = rv;
        this.host = host;
        if (outdir == null) {
            mOutdir = new File(AppUtils.cacheDir);
        } else {
            mOutdir = outdir;
        }

        // Bound to the main looper, so scrolling, overlay removal and progress callbacks run on
        // the UI thread even when the saver or stitching threads send the message.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    //滚动
                    case MSG_SCROLL:
                        scrollStep();
                        break;
                    //加载
                    case MSG_LOAD_FROM:
                        LongScreenshot.this.rv.scrollToPosition(0);
                        // The counting pass resumes after 100 ms. The capture pass waits 1500 ms,
                        // the same gap used between captures.
                        handler.sendEmptyMessageDelayed(MSG_SCROLL, firstOverlay ? 100 : 1500);
                        break;
                    //取消
                    case MSG_CANCEL_CAPTURE_VIEW:

                        // iv is null until showOverlay has run once. The parent check makes a
                        // repeated removal a no-op.
                        if (windowManager != null && iv.getParent() != null) {
                            windowManager.removeView(iv);
                        }

                        break;
                    case MSG_UPDATE_PERCENT:
                        Logger.debug("!!>>>>>mPercent:", percent);
                        if (callback != null) {
                            callback.onProgress(percent);
                        }
                        break;
                }
            }
        };
    }

    /**
     * The progress callback class <br>
     */
    public interface CaptureCallback {

        /**
         * Called when the {@link RecyclerView} has been scrolled to its end.
         * If it returns true, the capture is cancelled.
         * @param numCaptured the number of pages counted so far.
         * @return returns whether the capture should be cancelled.
         */
        boolean shouldContinue(int numCaptured);

        /**
         * Reports the progress of the capture operation and is called when a segment of the
         * {@link RecyclerView} is captured or the process has stopped.
         * @param progress the progress of the capture operation.
         */
        void onProgress(float progress);

        /**
         * Called when the capture has finished.
         * @param savePath the path to the saved image. null if saving failed.
         */
        void onFinished(String savePath);
    }

    /**
     * Draws the mark inset by share_note_mark_left from both the left and bottom edges, and the
     * flip image flush with the bottom-right corner. It draws into the given bitmap, which must be
     * mutable, and returns that same bitmap.
     */
    public static Bitmap drawWatermark(Resources res, Bitmap bitmap){
        Canvas canvas = new Canvas(bitmap);
        Drawable watermarkDrawable = ResourcesCompat.getDrawable(res, R.drawable.share_note_mark, null);
        int left = res.getDimensionPixelSize(R.dimen.share_note_mark_left);
        int top = bitmap.getHeight() - watermarkDrawable.getIntrinsicHeight() - left;
        watermarkDrawable.setBounds(left, top, left + watermarkDrawable.getIntrinsicWidth(), top + watermarkDrawable.getIntrinsicHeight());
        watermarkDrawable.draw(canvas);

        Drawable flipDrawable = ResourcesCompat.getDrawable(res, R.drawable.share_note_flip, null);
        flipDrawable.setBounds(bitmap.getWidth() - flipDrawable.getIntrinsicWidth(), bitmap.getHeight() - flipDrawable.getIntrinsicHeight(), bitmap.getWidth(), bitmap.getHeight());
        flipDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * Clears per-capture state and counts adapter items; the end test in scrollStep compares the
     * last visible position against total - 1.
     */
    private void reset(){
        this.percent = 0;
        this.pageCount = 0;
        firstOverlay = true;
        pages.clear();
        scrollOffset = 0;
        lastDy = 0;
        lastBottom = 0;
        rv.addOnScrollListener(this);
        total = rv.getAdapter().getItemCount();
    }

    /**
     * Runs on the stitching thread, so onFinished is called there, not on the main thread. It gets
     * the PNG path, or the passed path when bitmap is null.
     */
    private void finishCapture(Resources res, Bitmap bitmap, String path){
        handler.sendEmptyMessage(MSG_CANCEL_CAPTURE_VIEW);

        if(bitmap != null){
            bitmap = drawWatermark(res, bitmap);
            path = saveBitmap(bitmap, AppUtils.concat(System.currentTimeMillis(), ".png"), true);
        }

        percent = 1.0f;
        handler.sendEmptyMessage(MSG_UPDATE_PERCENT);

        if(callback != null) {
            callback.onFinished(path);
        }
    }

    /**
     * Covers the list with a still snapshot of itself so the scrolling is not seen. The window and
     * ImageView are created once and reused by later captures.
     */
    private void showOverlay() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.gravity = Gravity.TOP;
            iv = new ImageView(context);
        }

        params.width = rv.getWidth();
        params.height = rv.getHeight();

        int[] location = new int[] {0, 0};
        rv.getLocationOnScreen(location);
        params.x = location[0];
        params.y = location[1];


        // 将iv的尺寸设为rv的宽高
        iv.setLayoutParams(new WindowManager.LayoutParams(rv.getWidth(), rv.getHeight()));
        rv.setDrawingCacheEnabled(true);
        rv.buildDrawingCache();
        // A copy, so the destroyDrawingCache calls made during capture cannot clear the overlay
        // image.
        Bitmap bitmap = rv.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        iv.setImageBitmap(bitmap);
        windowManager.addView(iv, params);
    }

    private int scrollOffset = 0;
    private int lastDy = 0;
    private int firstVisiblePosition;
    private int total;

    /**
     * The end is reached when the last adapter item is visible and its bottom has not moved since
     * the previous step, meaning the last scroll consumed nothing.
     */
    private void scrollStep() {

        if (!host.isLoadingShowing()) {
            cancel();
            return;
        }

        int position = ((LinearLayoutManager)rv.getLayoutManager()).findLastVisibleItemPosition();
        View lastVisibleView = rv.getLayoutManager().findViewByPosition(position);
        int bottom = lastVisibleView.getBottom();
        if (total - 1 == position && bottom == lastBottom) {

            if (callback != null && callback.shouldContinue(pageCount)) {
                cancel();
                return;
            } else if(firstOverlay){
                firstOverlay = false;

                // With a single page the capture pass never scrolls, so the only screen is saved
                // here.
                if (pageCount == 1) {

                    captureSegment();
                }

                handler.sendEmptyMessage(MSG_LOAD_FROM);
                return;
            }
            // lastDy is the distance of the last scroll that actually moved, which is the part of
            // the final page not already in the previous one. Example: content 2.5 screens high
            // with height 1000 is captured at 0, 1000 and 1500, so scrollOffset is 500.
            scrollOffset = lastDy;
            rv.removeOnScrollListener(this);
            ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(firstVisiblePosition, top);
            new Thread(this).start();
        } else {

            if(firstOverlay) {
                // Counting pass: one page for every step that has not reached the end, with no
                // capture.
                pageCount++;
                handler.sendEmptyMessageDelayed(MSG_SCROLL, 100);
                rv.scrollBy(0, rv.getHeight());
                lastBottom = bottom;
                return;
            }

            captureSegment();
            handler.sendEmptyMessageDelayed(MSG_SCROLL, 1500);
            rv.scrollBy(0, rv.getHeight());
            lastBottom = bottom;
        }
    }

    /**
     * Removes the overlay, notifies the host and scrolls back to the position recorded in
     * startCapture.
     */
    private void cancel(){
        handler.sendEmptyMessage(MSG_CANCEL_CAPTURE_VIEW);
        host.resetScreenshot();
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(firstVisiblePosition, top);
        reset();
        // reset adds the scroll listener again, so it is removed after it.
        rv.removeOnScrollListener(this);
    }

    private class SegmentSaver extends Thread {

        private Bitmap bmp;

        public SegmentSaver(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        public void run() {
            String path = saveBitmap(bmp, AppUtils.concat(System.currentTimeMillis(), ".jpg"), true);
            if (path != null) {
                pages.add(path);
            }
            // Saved pages out of pageCount map to 0..1. A value of 1.0 is left to finishCapture,
            // so progress does not reach 100% before the stitched file exists.
            float progress = pages.size() * 1.0f / pageCount;
            if (progress < 1.0f) {
                percent = progress;
                handler.sendEmptyMessage(MSG_UPDATE_PERCENT);
            }
        }
    }

    /**
     * The save runs on another thread so the 1500 ms scroll timer keeps going. The saver gets a
     * copy of the drawing cache and recycles it; the cache itself is destroyed here, on the UI
     * thread, before the next step rebuilds it.
     */
    private void captureSegment() {
        rv.setDrawingCacheEnabled(true);
        rv.buildDrawingCache();
        Bitmap cache = rv.getDrawingCache();
        //在新线程中保存当前画面
        (new SegmentSaver(cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false))).start();
        rv.destroyDrawingCache();
    }

    /**
     * {@link Bitmap}保存主方法
     * @param b the bitmap to save
     * @param name the file name; names ending in ".png" are saved to the pictures directory,
     *             others to the output directory
     * @param recycle whether to recycle the bitmap after saving
     * @return the absolute path of the saved file, or null if saving failed
     */
    public String saveBitmap(Bitmap b, String name, boolean recycle){
        if(b == null){
            return null;
        }

        File file = null;
        if(name.endsWith(".png")){
            file = new File(AppUtils.getPicturesDir(), name);
        } else {
            file = new File(mOutdir, name);
        }
        file.getParentFile().mkdirs();

        // Timestamp names can repeat within one millisecond; an existing file is replaced.
        if(file.exists())
            file.delete();

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try{
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // Segments are JPEG at quality 70. The stitched ".png" is lossless, and PNG ignores
            // the quality value.
            if(name.endsWith(".png"))
                b.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                b.compress(Bitmap.CompressFormat.JPEG, 70, bos);

            bos.flush();
            bos.close();
        }catch(Exception ex){
            return null;
        }finally {
            // The finally also runs on failure, so with recycle the bitmap is recycled even
            // when null is returned.
            if(recycle && !b.isRecycled())
                b.recycle();
        }
        return file.getAbsolutePath();
    }

    /**
     * Set callback to be notified during the capture operation. Set to null to remove the callback
     * @param cb The {@link CaptureCallback}
     */
    public void setCallback(CaptureCallback cb) {
        callback = cb;
    }

    /**
     * Starts capturing the {@link RecyclerView}.
     * @param callback The {@link CaptureCallback}
     */
    public void startCapture(CaptureCallback callback) {
        reset();
        setCallback(callback);
        showOverlay();
        // Saved so that both cancel and a finished capture return the list to where it was.
        firstVisiblePosition = ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
        View firstVisibleView = rv.getLayoutManager().findViewByPosition(firstVisiblePosition);
        top = firstVisibleView.getTop();
        rv.destroyDrawingCache();
        // Scrolling starts only after the overlay has been added and 500 ms have passed.
        handler.sendEmptyMessageDelayed(MSG_LOAD_FROM, 500);
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        lastDy = dy;
    }

    @Override
    public void run() {
        int pageCount = pages.size();
        // Example: width 1440 gives scale 0.75 and a 1080 px wide image. Width 720 keeps scale 1.
        float width = referenceWidth > rv.getWidth() ? rv.getWidth() : referenceWidth;
        float scale = width * 1F / rv.getWidth();

        int saveWidth = (int) (rv.getWidth() * scale);

        int saveHeight;
        if(pageCount > 1){
            // Every page but the last adds a full height; the last adds only scrollOffset.
            // Example: 3 pages, height 1000, offset 500 and scale 0.75 give 1875.
            saveHeight = (int) ((rv.getHeight() * (pageCount - 1) + Math.abs(scrollOffset)) * scale);
        } else {
            saveHeight = (int) (rv.getHeight() * scale);
        }

        Bitmap save = null;

        // Spreads the progress still left after saving evenly over the pages.
        float step = (1.0f - percent) / pages.size();
        int drawHeight = (int) (rv.getHeight() * scale);

        Resources res = context.getResources();
        Drawable bgDrawable = ResourcesCompat.getDrawable(res, R.drawable.share_note_bgimage, null);
        Rect padding = new Rect();
        bgDrawable.getPadding(padding);

        int lMarginHeight = res.getDimensionPixelSize(R.dimen.pop_height);
        // The canvas is enlarged by the background's padding on every side, plus pop_height below
        // the content.
        save = Bitmap.createBitmap(padding.left + saveWidth + padding.right, padding.top + saveHeight + padding.bottom + lMarginHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(save);
        bgDrawable.setBounds(0, 0, save.getWidth(), save.getHeight());
        bgDrawable.draw(canvas);

        for (int i = 0; i < pageCount; i++) {
            Bitmap bm = BitmapFactory.decodeFile(pages.get(i));

            int dy = padding.top + (drawHeight * i);
            int dx = padding.left;
            // Every page except the last is drawn whole, and a lone page is drawn whole too.
            if (i < pageCount - 1 || pageCount == 1) {
                Rect rect = new Rect(dx, dy, dx + saveWidth, dy + drawHeight);
                canvas.drawBitmap(bm, null, rect, paint);

                percent += step;
                handler.sendEmptyMessage(MSG_UPDATE_PERCENT);
            } else {
                canvas.translate(dx, dy);
                // Only the bottom scrollOffset rows of the source are new. They are drawn scaled
                // directly under the previous page. The translate is never undone, so this must be
                // the last draw.
                Rect src = new Rect(0, bm.getHeight() - scrollOffset, bm.getWidth(), bm.getHeight());
                Rect dst = new Rect(0, 0, saveWidth, (int) (scrollOffset * scale));
                canvas.drawBitmap(bm, src, dst, paint);
            }

            bm.recycle();
            // Each segment file is deleted once drawn.
            new File(pages.get(i)).delete();
        }

        finishCapture(res, save, null);
    }
}
