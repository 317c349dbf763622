/*
 * Holds file helpers: size text, free internal space, stream copy and bitmap saving. Each stream
 * is closed by try-with-resources even when the copy or write throws.
 */
package com.pribevel.imgrecoverv2.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class FileUtil {

    /**
     * A size as short text: "850B", "30.00KB", "1.25MB", "2.00GB".
     */
    public static String GetFileSize(long size) {
        // Sizes under 1024 bytes stay whole, so 850 gives "850B".
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        // Divides by 1024 until the value is under 1024 or the unit is GB. For example, 1310720
        // bytes is 1280 KB, then 1.25, giving "1.25MB". Sizes past 1024 GB stay in GB, such as
        // "2048.00GB".
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the device's locale.
        return String.format(Locale.ROOT, "%.2f%s", value, units[unit]);
    }

    /**
     * Free bytes of the internal storage (the data directory).
     */
    public static long getAvailableInternalMemorySizeLong() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free blocks times block size; the long getters keep large storage from overflowing an
        // int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            IOUtils.copy(is, os);
        }
    }

    /**
     * Writes the bitmap in the given format at full quality, creating the file.
     */
    public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap for " + file);
        }
        // createNewFile returns false when the file exists, and FileOutputStream then truncates
        // it.
        file.createNewFile();
        try (OutputStream os = new FileOutputStream(file)) {
            // Uses quality 100; PNG, being lossless, ignores the quality value.
            bitmap.compress(format, 100, os);
        }
    }
}
