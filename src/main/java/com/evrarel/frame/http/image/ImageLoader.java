/*
 * Singleton loader that resolves an image source for a CacheImageView. A memory hit is shown at
 * once. Otherwise the placeholder is shown while a pool thread tries the disk cache file, then the
 * view's own loadDrawable, and posts the result to the main thread. Memory and disk caching are
 * switched by setMemoryCache and setDiskCache. The view supplies the decoder, cache file, cache
 * policy and error drawable. A map of pending sources drops results for views that have since been
 * given another source.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for CacheImageViews on a thread pool, with a memory cache and an optional disk
 * cache, and shows them on the main thread.
 */
public class ImageLoader {

    /** Decodes a source (a path, a Uri, ...) into a drawable. */
    public interface ImageLoadCallback {
        Drawable loadDrawable(Object source);
    }

    public interface ImageCache {
        boolean shouldCache(Bitmap bitmap);

        Drawable getErrorDrawable(Object source);

        File getCacheFile(Object source);
    }

    public interface ImageLoadListener {
        boolean onLoadComplete(CacheImageView view, Drawable drawable);
    }

    private static ImageLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 64 entries, counted one per drawable because sizeOf is not overridden.
     */
    private final LruCache<Object, Drawable> memory = new LruCache<>(64);
    /** The source each view waits for, so a late result never lands on a view bound again. */
    private final Map<CacheImageView, Object> pending = new WeakHashMap<>();
    private boolean memoryCache = true;
    private boolean diskCache = false;
    /**
     * Three worker threads by default; setThreadCount replaces the pool.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    private ImageLoader(Context context) {
        // The application context is kept, so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls share one instance; only the context of the
     * first call is kept.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public ImageLoader setMemoryCache(boolean enabled) {
        memoryCache = enabled;
        return this;
    }

    public ImageLoader setDiskCache(boolean enabled) {
        diskCache = enabled;
        return this;
    }

    public void setThreadCount(int count) {
        // shutdown lets loads already queued finish on the old pool, while new loads go to the new
        // one.
        executor.shutdown();
        executor = Executors.newFixedThreadPool(count);
    }

    /** The cache file for a name (an encoded URL) in the app's cache folder. */
    public static File getCacheFile(Context context, String name) {
        File dir = new File(context.getCacheDir(), "images");
        // Makes sure the folder exists before a file in it is returned.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Fetches and decodes a remote, content, file or resource Uri; null when that fails. */
    public Drawable loadDrawable(Uri uri) {
        try {
            String scheme = uri.getScheme();
            // http and https are opened as a URL stream; any other scheme, such as content, file
            // or android.resource, goes through the content resolver.
            InputStream in = "http".equals(scheme) || "https".equals(scheme)
                    ? new URL(uri.toString()).openStream()
                    : context.getContentResolver().openInputStream(uri);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            } finally {
                // Closed in finally, so a failed decode still releases the stream; any exception,
                // such as a missing file or a network error, ends in null.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows the view's placeholder, then the decoded image (or its error drawable). */
    public void load(final CacheImageView view, final Object source) {
        // One source decoded by different decoders (sizes) is cached apart.
        final Object key = Arrays.asList(source, view.getDecoder());
        // A null source or a disabled memory cache skips the lookup.
        Drawable cached = source == null || !memoryCache ? null : memory.get(key);
        synchronized (pending) {
            // Recorded before any result is shown, so show accepts only the latest call for a
            // view, even one with a null source.
            pending.put(view, source);
        }
        if (cached != null) {
            show(view, source, cached);
            return;
        }
        // Shown at once, so the view does not keep its previous image while the new one loads.
        view.setImageDrawable(view.getPlaceHolder());
        if (source == null) {
            // A null source leaves the placeholder; its pending entry stays until the view is
            // loaded again.
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, and the result is posted so the view is updated on the
                // main thread.
                final Drawable drawable = decode(view, source, key);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(view, source, drawable);
                    }
                });
            }
        });
    }

    private Drawable decode(CacheImageView view, Object source, Object key) {
        File cacheFile = diskCache ? view.getCacheFile(source) : null;
        Drawable drawable = null;
        // A disk hit is returned without being put into the memory cache.
        if (cacheFile != null && cacheFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        }
        if (drawable == null) {
            drawable = view.loadDrawable(source);
            // Only drawables that hold a bitmap are cached; other drawable types are shown but
            // never stored.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (memoryCache) {
                    memory.put(key, drawable);
                }
                // The view decides for each bitmap whether it is written to disk.
                if (cacheFile != null && view.shouldCache(bitmap)) {
                    writeCache(bitmap, cacheFile);
                }
            }
        }
        // A failed load gives the view's error drawable, which may itself be null.
        return drawable != null ? drawable : view.getErrorDrawable(source);
    }

    private static void writeCache(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Written as PNG, so the file decodes back to the same pixels.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void show(CacheImageView view, Object source, Drawable drawable) {
        synchronized (pending) {
            // Compares by identity: a view given another source since the load began fails here,
            // and the result is dropped. Example: after load(v, a) and then load(v, b), pending
            // holds b when a finishes, so a's drawable is discarded.
            if (pending.get(view) != source) {
                return;
            }
            // Removed, so a later result for the same source is not applied again.
            pending.remove(view);
        }
        // onLoadComplete returning true means the view has handled the drawable itself; a null
        // drawable leaves the placeholder in place.
        if (!view.onLoadComplete(view, drawable) && drawable != null) {
            view.setImageDrawable(drawable);
        }
    }
}
