/*
 * Decodes thumbnails on a two-thread pool that every fetcher shares, and sets them on ImageViews
 * from the main thread. loadImage keys the request and answers from the memory cache when one was
 * added. Otherwise it shows the loading bitmap and queues decode, which picks a power-of-two
 * sample size and reads either a whole file or an offset range of a cache file. A view's tag holds
 * its latest key, so a late result for a reused view is dropped.
 */
package com.pribevel.imgrecoverv2.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.pribevel.imgrecoverv2.entity.ImageInfo;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails off the main thread, sampled down to about width x height: a File (a whole
 * image file) or an ImageInfo (a JPEG inside a cache file).
 */
public class ImageFetcher {
    private static final Executor executor = Executors.newFixedThreadPool(2);
    private final Context context;
    private final int width;
    private final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap loadingBitmap;
    private ImageCache imageCache;

    public ImageFetcher(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    /**
     * Shows a cached bitmap at once, else the loading image until the decode ends; a view given
     * other data meanwhile keeps that.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        // An ImageInfo keys on path and start offset, e.g. "/x/c1@4", since one cache file can
        // hold several images; anything else keys on its string form, which for a File is its
        // path.
        final String key = data instanceof ImageInfo ? ((ImageInfo) data).getImgPath() + "@"
                + ((ImageInfo) data).getHeadIndex() : String.valueOf(data);
        imageView.setTag(key);
        Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(loadingBitmap);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(data);
                if (bitmap == null) {
                    return;
                }
                if (imageCache != null) {
                    // LruCache is synchronized, so worker threads may add while the main thread
                    // reads.
                    imageCache.addBitmapToCache(key, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Object data) {
        if (data instanceof ImageInfo) {
            ImageInfo info = (ImageInfo) data;
            // Written in full because the simple name ImageCache in this package means the memory
            // cache.
            return com.pribevel.imgrecoverv2.util.ImageCache.getBitmapByImageCache(info.getImgPath(),
                    info.getHeadIndex(), info.getTailIndex(), Bitmap.Config.RGB_565,
                    sampleSize(info.getImgWidth(), info.getImgHeight()));
        }
        String path = ((File) data).getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the header into outWidth and outHeight; inJustDecodeBounds
        // must go back to false, or the second decode returns no bitmap.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private int sampleSize(int imageWidth, int imageHeight) {
        int sampleSize = 1;
        // Doubles while the next halving still covers the target both ways. For a 100x100 target
        // and a 400x300 image, 2 passes (200x150) but 4 fails (300/4 = 75 < 100), so 2 is
        // returned.
        while (imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
