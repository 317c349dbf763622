/*
 * Drives the app under Robolectric: each test writes files with Host.file, launches with
 * Host.launch, then reads what the scan found from Host.dao().getImageInfoData() and checks the
 * status line and the grid cells. The expectations fix the scan's rules. A file of exactly 30 KB
 * is dropped. A JPEG is recognised by its bytes even without an extension. A PNG is listed only
 * when filterPng is set. Two JPEGs stored inside one cache file are listed apart, each at its own
 * offset.
 */
package com.pribevel.imgrecoverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.util.FileUtil;
import com.pribevel.imgrecoverv2.util.ImageSuffix;
import com.pribevel.imgrecoverv2.util.ImageType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 4: the start and its scan, stopping it, and selecting in the grid; then the scan's
 * filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    /**
     * Builds comparable names from the file name alone. IMAGECACHE entries get "@" plus their head
     * index, because two images found in one file share a name and would otherwise merge into one
     * set entry.
     */
    private static Set<String> names(List<ImageInfo> found) {
        Set<String> names = new HashSet<>();
        for (ImageInfo info : found) {
            names.add(new File(info.getImgPath()).getName() + (info.getImageType() == ImageType.IMAGECACHE ? "@" + info.getHeadIndex() : ""));
        }
        return names;
    }

    @Test
    public void startListsLargePhotosAndCachedJpegsSorted() throws Exception {
        File bigger = Host.file("DCIM/bigger.jpg", Host.photo(400, 300, "jpg"));
        Host.file("DCIM/big.jpg", Host.photo(320, 240, "jpg"));
        Host.file("DCIM/small.jpg", Host.photo(20, 20, "jpg"));
        byte[] first = Host.photo(250, 200, "jpg");
        // The file holds 4 bytes of "head", then the first JPEG, then 64 zero bytes, then a second
        // JPEG. The scan should therefore find the first JPEG at offset 4 and the second right
        // after the first JPEG and the padding.
        Host.file("Android/data/app/cache/thumb/cache_1", "head".getBytes(), first, new byte[64], Host.photo(260, 210, "jpg"));
        Host.file("SDImageRecover/done.jpg", Host.photo(330, 250, "jpg"));

        Activity launcher = Host.launch();

        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        // small.jpg and SDImageRecover/done.jpg are left out of the expected set, so the scan must
        // skip both. For example, with a first JPEG of 5000 bytes, the second cache entry is named
        // cache_1@5068, which is 4 + 5000 + 64.
        assertEquals(Set.of("bigger.jpg", "big.jpg", "cache_1@4", "cache_1@" + (4 + first.length + 64)), names(found));
        // The list must be ordered by size, largest first. Each adjacent pair is compared, and
        // equal sizes are allowed.
        for (int i = 1; i < found.size(); i++) {
            assertTrue(found.get(i - 1).getImgSize() >= found.get(i).getImgSize());
        }
        ImageInfo cached = found.stream().filter(info -> info.getHeadIndex() == 4).findFirst().get();
        // A cached image's size is the length of its own JPEG bytes, not the length of cache_1.
        assertEquals(first.length, cached.getImgSize());
        assertEquals(250, cached.getImgWidth());
        assertEquals("扫描完成,找到4张,已选0张", Host.text(launcher, R.id.tv_status));
        // Cell 0 must be bigger.jpg, the largest file. Its text is its dimensions, its format and
        // its size formatted by FileUtil.GetFileSize.
        assertEquals("400x300 | JPEG, " + FileUtil.GetFileSize(bigger.length()), Host.cells(launcher).get(0));
    }

    @Test
    public void stopEmptiesTheList() throws Exception {
        Host.file("DCIM/big.jpg", Host.photo(320, 240, "jpg"));
        Activity launcher = Host.launch();
        assertEquals(1, Host.dao().getImageInfoData().getValue().size());

        launcher.findViewById(R.id.btn_stop).performClick();
        // The status line is polled until the stop shows in it, rather than asserted at once, and
        // only then is the emptied list checked.
        Host.waitFor(() -> Host.text(launcher, R.id.tv_status).equals("已停止,找到0张,已选0张"));
        assertTrue(Host.dao().getImageInfoData().getValue().isEmpty());
    }

    @Test
    public void tapAndSelectAllChangeTheSelection() throws Exception {
        Host.file("DCIM/a.jpg", Host.photo(320, 240, "jpg"));
        Host.file("DCIM/b.jpg", Host.photo(400, 300, "jpg"));
        Activity launcher = Host.launch();

        // Tapping cell 1 must select found.get(1) and no other entry, so grid positions follow the
        // list's order.
        Host.cell(launcher, 1).performClick();
        Host.waitFor(() -> Host.text(launcher, R.id.tv_status).endsWith("已选1张"));
        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        assertTrue(found.get(1).isSelect());
        assertFalse(found.get(0).isSelect());

        launcher.findViewById(R.id.btn_all_select).performClick();
        Host.waitFor(() -> Host.text(launcher, R.id.tv_status).endsWith("已选2张"));
        // Select-all must reach the cell views as well as the data, so the checkbox in cell 0 has
        // to become checked.
        Host.waitFor(() -> ((CheckBox) Host.cell(launcher, 0).findViewById(R.id.cb_select)).isChecked());

        launcher.findViewById(R.id.btn_all_unselect).performClick();
        Host.waitFor(() -> Host.text(launcher, R.id.tv_status).endsWith("已选0张"));
        // found was read before the unselect, so this assertion holds only if selection changes
        // the listed ImageInfo objects in place.
        assertFalse(found.get(1).isSelect());
    }

    @Test
    public void sizeAtTheLimitIsDroppedAndUnnamedFilesAreJudgedByBytes() throws Exception {
        byte[] jpeg = Host.photo(200, 150, "jpg");
        // at.jpg is exactly 30 * 1024 = 30720 bytes and over.jpg is 30721. Only over.jpg is
        // expected, so a size equal to the limit is dropped.
        Host.file("DCIM/at.jpg", jpeg, new byte[30 * 1024 - jpeg.length]);
        Host.file("DCIM/over.jpg", jpeg, new byte[30 * 1024 + 1 - jpeg.length]);
        Host.file("DCIM/noext", jpeg, new byte[40 * 1024 - jpeg.length]);
        Host.file("DCIM/notimage", new byte[40 * 1024]);
        Host.file("DCIM/pic.png", Host.photo(200, 150, "png"));

        Host.launch();

        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        // noext passes on its JPEG bytes, while notimage, 40 KB of zeros, does not. pic.png is
        // dropped when filterPng is not set.
        assertEquals(Set.of("over.jpg", "noext"), names(found));
        // Both expected entries are JPEGs, so index 0 holds a JPEG whatever order the two come in.
        assertEquals(ImageSuffix.JPEG, found.get(0).getImageSuffix());
    }

    @Test
    public void pngOnlyWhenSetAndNonPositiveLimitFallsBackTo30() throws Exception {
        Context context = ImageRecoverApplication.getContext();
        // commit() writes the settings before the launch reads them. A limit of 0 must fall back
        // to 30 KB: at.jpg, at exactly 30 KB, is still dropped, whereas a limit of 0 would have
        // let it through.
        context.getSharedPreferences("img_recover_config", Context.MODE_PRIVATE).edit()
                .putBoolean("filterPng", true).putInt("filterLen", 0).commit();
        byte[] jpeg = Host.photo(200, 150, "jpg");
        Host.file("DCIM/at.jpg", jpeg, new byte[30 * 1024 - jpeg.length]);
        Host.file("DCIM/pic.png", Host.photo(200, 150, "png"));

        Host.launch();

        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        assertEquals(Set.of("pic.png"), names(found));
        assertEquals(ImageSuffix.PNG, found.get(0).getImageSuffix());
        assertEquals(30, ImageRecoverApplication.filterLen());
    }
}
