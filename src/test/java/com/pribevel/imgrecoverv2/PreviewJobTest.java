package com.pribevel.imgrecoverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.ui.activity.ImgYulanActivity;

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

    @Test
    public void longPressOpensThePreviewWhereThePhotoIsSelected() throws Exception {
        Host.file("DCIM/a.jpg", Host.photo(320, 240, "jpg"));
        Host.file("DCIM/b.jpg", Host.photo(400, 300, "jpg"));
        Activity launcher = Host.launch();

        Host.cell(launcher, 1).performLongClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ImgYulanActivity preview = Robolectric.buildActivity(ImgYulanActivity.class, intent).setup().get();
        Host.waitFor(() -> true);

        assertEquals("2/2(张)", preview.getSupportActionBar().getTitle());
        preview.findViewById(R.id.btn_zhidao).performClick();
        assertNull(preview.findViewById(R.id.btn_zhidao));

        List<ImageInfo> found = Host.dao().getImageInfoData().getValue();
        preview.findViewById(R.id.ll_xuanzhe).performClick();
        Host.waitFor(() -> true);
        assertEquals("已选1张", Host.text(preview, R.id.tv_yixuanzhe));
        assertEquals("不选", Host.text(preview, R.id.tv_xuanzhe));
        assertTrue(found.get(1).isSelect());

        // Paging shows the other photo's place and state.
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(0);
        assertEquals("1/2(张)", preview.getSupportActionBar().getTitle());
        assertEquals("选择", Host.text(preview, R.id.tv_xuanzhe));
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(1);

        // The page's own checkbox unselects it again.
        preview.findViewById(R.id.cb_select).performClick();
        Host.waitFor(() -> true);
        assertEquals("已选0张", Host.text(preview, R.id.tv_yixuanzhe));
        assertFalse(found.get(1).isSelect());
    }
}
