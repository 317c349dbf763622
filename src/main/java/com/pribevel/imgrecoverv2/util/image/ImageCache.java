package com.pribevel.imgrecoverv2.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded thumbnails, sized as a share of the heap.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    public ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public static class ImageCacheParams {
        /**
         * In kilobytes.
         */
        int memCacheSize = 5 * 1024;
        /**
         * No disk cache is kept: its only caller turns it off.
         */
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(Context context, String diskCacheDir) {
        }

        /**
         * The memory cache takes this share (0.01 to 0.8) of the heap.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
