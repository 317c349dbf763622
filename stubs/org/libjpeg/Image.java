// Stand-in for the org.libjpeg native library (not served by any registry here): finds the JPEGs
// stored inside a file, each from its start-of-image marker FF D8 FF to the end-of-image marker
// FF D9 that closes it (markers of JPEGs nested in it, such as an EXIF thumbnail, are counted),
// reading the file in chunks.
package org.libjpeg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Image {
    private final List<long[]> images = new ArrayList<>();

    /**
     * Finds every JPEG in the file at path; an unreadable file holds none.
     */
    public void read(String path) {
        images.clear();
        byte[] chunk = new byte[64 * 1024];
        long offset = 0;
        long head = -1;
        int depth = 0;
        int prev2 = -1;
        int prev = -1;
        try (InputStream in = new FileInputStream(path)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                for (int i = 0; i < n; i++, offset++) {
                    int b = chunk[i] & 0xFF;
                    if (prev2 == 0xFF && prev == 0xD8 && b == 0xFF) {
                        if (depth++ == 0) {
                            head = offset - 2;
                        }
                    } else if (depth > 0 && prev == 0xFF && b == 0xD9) {
                        if (--depth == 0) {
                            images.add(new long[]{head, offset - 1});
                        }
                    }
                    prev2 = prev;
                    prev = b;
                }
            }
        } catch (IOException e) {
            images.clear();
        }
    }

    public boolean isImage() {
        return !images.isEmpty();
    }

    public int size() {
        return images.size();
    }

    /**
     * Offset of the i-th JPEG's FF D8.
     */
    public long headIndex(int i) {
        return images.get(i)[0];
    }

    /**
     * Offset of the FF of the i-th JPEG's FF D9.
     */
    public long tailIndex(int i) {
        return images.get(i)[1];
    }

    public void release() {
        images.clear();
    }
}
