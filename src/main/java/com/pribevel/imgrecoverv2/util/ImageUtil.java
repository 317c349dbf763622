/*
 * Reads image facts without decoding pixels: the format from the first twelve bytes, and the
 * dimensions through a bounds-only decode.
 */
package com.pribevel.imgrecoverv2.util;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ImageUtil {

    /**
     * The format from the file's first bytes, whatever its name.
     */
    public static ImageSuffix imageSuffix(String path) {
        byte[] head = new byte[12];
        int len = 0;
        try (InputStream in = new FileInputStream(path)) {
            int n;
            // read may return fewer bytes than asked, so the loop runs until 12 bytes are read or
            // the file ends; a shorter file leaves len below 12.
            while (len < head.length && (n = in.read(head, len, head.length - len)) > 0) {
                len += n;
            }
        } catch (IOException e) {
            // A missing or unreadable file counts as UNKNOWN rather than throwing.
            return ImageSuffix.UNKNOWN;
        }
        // The mask turns signed bytes, where 0xFF reads as -1, into 0 to 255 before comparing.
        if (len >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return ImageSuffix.JPEG;
        }
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        String text = new String(head, 0, len, StandardCharsets.ISO_8859_1);
        // No length check is needed here: with len 0, head[0] is still 0 and fails the 0x89 test,
        // and startsWith on a short string returns false.
        if ((head[0] & 0xFF) == 0x89 && text.startsWith("PNG", 1)) {
            return ImageSuffix.PNG;
        }
        if (text.startsWith("GIF8")) {
            return ImageSuffix.GIF;
        }
        // Needs "RIFF" at offset 0 and "WEBP" at offset 8; bytes 4 to 7 are not checked.
        if (text.startsWith("RIFF") && text.startsWith("WEBP", 8)) {
            return ImageSuffix.WEBP;
        }
        return ImageSuffix.UNKNOWN;
    }

    /**
     * {width, height} of an image file; {0, 0} when it doesn't decode.
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeFile(path, options);
        return widthHeight(options);
    }

    /**
     * {width, height} of encoded image data; {0, 0} when it doesn't decode.
     */
    public static int[] getImageWidthHeight(byte[] data) {
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return widthHeight(options);
    }

    private static BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight and returns null without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        return options;
    }

    private static int[] widthHeight(BitmapFactory.Options options) {
        // A failed decode leaves the bounds at -1, which becomes 0 here.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
