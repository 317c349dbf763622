package com.pribevel.imgrecoverv2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decodes a JPEG stored inside a cache file.
 */
public class ImageCache {

    /**
     * Decodes the tailIndex - headIndex + 2 bytes at headIndex; null when they don't decode.
     */
    public static Bitmap getBitmapByImageCache(String path, long headIndex, long tailIndex, Bitmap.Config config, int inSampleSize) {
        byte[] data = new byte[(int) (tailIndex - headIndex + 2)];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(headIndex);
            file.readFully(data);
        } catch (IOException e) {
            Log.e("ImageCache", "read " + path, e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
