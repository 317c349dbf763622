/*
 * Plain JUnit tests, without Robolectric, of ImageUtil.imageSuffix on bytes written to temporary
 * files, FileUtil.GetFileSize's unit text, and ImageInfo's ordering and equality.
 */
package com.pribevel.imgrecoverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.util.FileUtil;
import com.pribevel.imgrecoverv2.util.ImageSuffix;
import com.pribevel.imgrecoverv2.util.ImageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the scan and the grid rest on: a file's type by its bytes, sizes as text, and how
 * photos are ordered and found again.
 */
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageSuffix suffixOf(int... bytes) throws Exception {
        // Takes ints so values such as 0xFF need no cast at each call; the (byte) cast keeps the
        // low eight bits.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return ImageUtil.imageSuffix(file.getPath());
    }

    @Test
    public void imageSuffixComesFromTheMagicBytes() throws Exception {
        assertEquals(ImageSuffix.JPEG, suffixOf(0xFF, 0xD8, 0xFF, 0xE0));
        // With a zero in place of the third FF, the bytes no longer count as a JPEG.
        assertEquals(ImageSuffix.UNKNOWN, suffixOf(0xFF, 0xD8, 0x00, 0xE0));
        assertEquals(ImageSuffix.PNG, suffixOf(0x89, 'P', 'N', 'G', 0x0D, 0x0A));
        assertEquals(ImageSuffix.GIF, suffixOf('G', 'I', 'F', '8', '9', 'a'));
        assertEquals(ImageSuffix.WEBP, suffixOf('R', 'I', 'F', 'F', 1, 2, 3, 4, 'W', 'E', 'B', 'P'));
        // RIFF alone is not enough: bytes 8 to 11 must read WEBP.
        assertEquals(ImageSuffix.UNKNOWN, suffixOf('R', 'I', 'F', 'F', 1, 2, 3, 4, 'W', 'A', 'V', 'E'));
        assertEquals(ImageSuffix.UNKNOWN, suffixOf());
        // An empty or missing file gives UNKNOWN rather than throwing.
        assertEquals(ImageSuffix.UNKNOWN, ImageUtil.imageSuffix(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void fileSizeTextPicksTheUnit() {
        assertEquals("850B", FileUtil.GetFileSize(850));
        // Below 1024 bytes the size is in whole bytes; from 1024 up it is KB with two decimals.
        assertEquals("1023B", FileUtil.GetFileSize(1023));
        assertEquals("1.00KB", FileUtil.GetFileSize(1024));
        assertEquals("30.00KB", FileUtil.GetFileSize(30 * 1024));
        // 1310720 is 1.25 x 1048576, so it shows in MB.
        assertEquals("1.25MB", FileUtil.GetFileSize(1310720));
        // 2L << 30 is 2147483648, past the int range, hence the long.
        assertEquals("2.00GB", FileUtil.GetFileSize(2L << 30));
    }

    private static ImageInfo info(String path, long head, long size) {
        ImageInfo info = new ImageInfo();
        info.setImgPath(path);
        info.setHeadIndex(head);
        // The tail offset is head + size - 2, e.g. 4 + 500 - 2 = 502 for the cache entry.
        info.setTailIndex(head + size - 2);
        info.setImgSize(size);
        return info;
    }

    @Test
    public void photosSortLargerFirstAndAreFoundAgainWhateverTheirSelection() {
        ImageInfo small = info("/a.jpg", 0, 100);
        ImageInfo large = info("/b.jpg", 0, 900);
        ImageInfo cached = info("/cache", 4, 500);
        List<ImageInfo> list = new ArrayList<>(Arrays.asList(small, large, cached));
        Collections.sort(list);
        // Sorted by size, largest first: 900, 500, then 100.
        assertEquals(Arrays.asList(large, cached, small), list);

        ImageInfo again = info("/cache", 4, 500);
        again.setSelect(true);
        // Selection is left out of equals and hashCode, so a reselected entry still finds its
        // match.
        assertEquals(cached, again);
        assertEquals(cached.hashCode(), again.hashCode());
        assertNotEquals(cached, info("/cache", 600, 500));
        // A different start offset or path makes a different photo, even at the same size.
        assertNotEquals(cached, info("/other", 4, 500));
    }
}
