/*
 * Provides an ImageView that serves as its own ImageLoader callback, cache policy and load
 * listener. Each of these calls goes to a plugged-in object when one is set. Otherwise it falls
 * back to ImageLoader's defaults for Uri sources, or to a negative answer. setImage stores the
 * source as the view tag before asking the shared ImageLoader to load it, and both reload and the
 * recycled-bitmap recovery in onDraw reuse that tag.
 */
package com.evrarel.frame.http.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrarel.res.AppResourceIds;
import com.evrarel.util.UrlCodec;

import java.io.File;

/**
 * 带缓冲效果的ImageView
 */
public class CacheImageView extends ImageView implements
        ImageLoader.ImageLoadCallback,
        ImageLoader.ImageCache,
        ImageLoader.ImageLoadListener{

    private ImageLoader.ImageLoadCallback decoder;// 位图解析器
    private ImageLoader.ImageCache cache;// 缓存接口对象
    private ImageLoader.ImageLoadListener listener;// 图片加载完成事件接口对象
    private Drawable placeholder;// 加载图占位

    public CacheImageView(Context context) {
        super(context);
        // Only this constructor sets the transparent placeholder; views built from attributes
        // return null from getPlaceHolder.
        placeholder = ResourcesCompat.getDrawable(context.getResources(), AppResourceIds.drawable.transparent, null);
    }

    public CacheImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheImageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CacheImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public Drawable loadDrawable(Object source) {
        try {
            if (decoder != null) {
                return decoder.loadDrawable(source);
            }
            if (source instanceof Uri) {// 系统默认实现，需ImageLoader实现该实例
                return ImageLoader.getInstance(getContext().getApplicationContext()).loadDrawable((Uri) source);
            }
        }catch (Exception e){
        }
        return null;
    }

    /**
     * 设置位图解析器
     * @param decoder 位图解析器
     * @return  返回CacheImageView对象
     */
    public CacheImageView setDecoder(ImageLoader.ImageLoadCallback decoder){
        this.decoder = decoder;
        return this;
    }

    /**
     * 重新加载
     */
    public void reload(){
        // Reload uses whatever the tag holds, normally the source stored by setImage; a tag set
        // elsewhere is passed to the loader as the source.
        ImageLoader.getInstance(getAppContext()).load(this, getTag());
    }

    @Override
    public boolean shouldCache(Bitmap bitmap) {
        // With no cache object set, nothing is cached.
        return cache != null && cache.shouldCache(bitmap);
    }

    @Override
    public boolean onLoadComplete(CacheImageView view, Drawable drawable) {
        return listener != null && listener.onLoadComplete(view, drawable);
    }

    @Override
    public Drawable getErrorDrawable(Object source) {
        return cache != null ? cache.getErrorDrawable(source) : null;
    }

    @Override
    public File getCacheFile(Object source) {
        File file = null;
        if (cache != null) {
            file = cache.getCacheFile(source);
        }else{
            try{
                if (source instanceof Uri){
                    return ImageLoader.getCacheFile(getAppContext(), UrlCodec.encode(source.toString()));
                }
            }catch (Exception ignored){}
        }
        return file;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Drawing a recycled bitmap throws a RuntimeException; if the current bitmap is
            // recycled, the image is reloaded from the tag, and any other failure is swallowed.
            super.onDraw(canvas);
        }catch (RuntimeException e){
            // -- 防止回收cacheview
            try{
                Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
                if (bitmap.isRecycled()){
                    reload();
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * 获取应用级上下文对象
     * @return  返回上下文对象
     */
    public Context getAppContext(){
        return super.getContext().getApplicationContext();
    }

    /**
     * 获取图片加载器
     * @return 图片解析器
     */
    public ImageLoader.ImageLoadCallback getDecoder() {
        return decoder;
    }

    /**
     * 图片未加载完成前占位图
     * @return 占位图
     */
    public Drawable getPlaceHolder() {
        return placeholder;
    }

    public void setImage(Object source){
        // The tag must be set first, since reload reads the source back from it.
        setTag(source);
        ImageLoader.getInstance(getAppContext()).load(this, source);
    }
}
