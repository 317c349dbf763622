/*
 * Robolectric tests that a long-pressed grid cell opens ImgYulanActivity on that photo. The
 * preview shares its selection with the dao's found list, shows the position in the title and
 * keeps the select label per page. Each test writes photos, launches through Host and builds the
 * preview from the intent the launcher started.
 */
package com.pribevel.imgrecoverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.ui.activity.ImgYulanActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: the preview of the scan's photos, opened from the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobTest {

    /**
     * A long press as a finger makes it: down, held past the long-press timeout, then up.
     */
    private static void longPress(View view) {
        // The same downTime on both events makes them one gesture; idleFor advances the paused
        // main looper a second so the view's pending long-press check fires before the up arrives.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOpensThePreviewWhereThePhotoIsSelected() throws Exception {
        Host.file("DCIM/a.jpg", Host.photo(320, 240, "jpg"));
        Host.file("DCIM/b.jpg", Host.photo(400, 300, "jpg"));
        Activity launcher = Host.launch();

        // Releasing the long press doesn't also tap, which would select the photo.
        longPress(Host.cell(launcher, 1));
        assertEquals("扫描完成,找到2张,已选0张", Host.text(launcher, R.id.tv_status));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ImgYulanActivity preview = Robolectric.buildActivity(ImgYulanActivity.class, intent).setup().get();
        // waitFor(() -> true) runs the main looper once for about 20 ms, so posted UI work lands
        // before the asserts.
        Host.waitFor(() -> true);

        // Cell 1 is the second of two, so the title reads position 2 of 2.
        assertEquals("2/2(张)", preview.getSupportActionBar().getTitle());
        preview.findViewById(R.id.btn_zhidao).performClick();
        // The click removes that view from the hierarchy rather than just hiding it.
        assertNull(preview.findViewById(R.id.btn_zhidao));

        // Taken before the click; the asserts below check that the preview changed these same
        // entries.
        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        preview.findViewById(R.id.ll_xuanzhe).performClick();
        Host.waitFor(() -> true);
        assertEquals("已选1张", Host.text(preview, R.id.tv_yixuanzhe));
        assertEquals("不选", Host.text(preview, R.id.tv_xuanzhe));
        assertTrue(found.get(1).isSelect());

        // Paging shows the other photo's place and state.
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(0);
        // Page 0 is unselected, so its label is back to the select text.
        assertEquals("1/2(张)", preview.getSupportActionBar().getTitle());
        assertEquals("选择", Host.text(preview, R.id.tv_xuanzhe));
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(1);

        // The page's own checkbox unselects it again.
        preview.findViewById(R.id.cb_select).performClick();
        Host.waitFor(() -> true);
        assertEquals("已选0张", Host.text(preview, R.id.tv_yixuanzhe));
        assertFalse(found.get(1).isSelect());
    }

    @Test
    public void selectedFirstPhotoOpensReadyToUnselectAndDecodedToTheScreen() throws Exception {
        Host.file("DCIM/a.jpg", Host.photo(700, 500, "jpg"));
        Activity launcher = Host.launch();
        Host.cell(launcher, 0).performClick();
        // The tap's selection reaches the status asynchronously, so the test waits for its count.
        Host.waitFor(() -> Host.text(launcher, R.id.tv_status).endsWith("已选1张"));

        // performLongClick skips the touch path that longPress drives.
        Host.cell(launcher, 0).performLongClick();
        ImgYulanActivity preview = Robolectric.buildActivity(ImgYulanActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> true);
        // Already selected, the photo opens with the unselect label.
        assertEquals("不选", Host.text(preview, R.id.tv_xuanzhe));
        preview.findViewById(R.id.ll_xuanzhe).performClick();
        Host.waitFor(() -> true);
        assertEquals("已选0张", Host.text(preview, R.id.tv_yixuanzhe));

        // 700x500 on the 320x470 screen: at 1/2 it still fills the width.
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.iv_img)).getDrawable()).getBitmap();
        // Halving gives 350, at least the 320 width; quartering would give 175, so the sample size
        // stops at 2.
        assertEquals(350, shown.getWidth());
    }
}
