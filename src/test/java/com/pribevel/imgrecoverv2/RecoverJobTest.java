/*
 * Robolectric tests of recovery from the launcher's recover button: the selection and storage
 * checks, the order sent to the pay server that Host starts, and the pay dialog with its pay and
 * cancel. They also check the result published as PayViewDao's PayEntry. A paid answer is switched
 * on through PayTask's static test hook and must be switched off again. Recovered files land in
 * SDImageRecover under the emulated storage, and orders less than a second apart are dropped, so
 * tests sleep a second before ordering again.
 */
package com.pribevel.imgrecoverv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.pribevel.imgrecoverv2.bean.http.response.PayResponseBean;
import com.pribevel.imgrecoverv2.dao.OrderDao;
import com.pribevel.imgrecoverv2.dao.PayDao;
import com.pribevel.imgrecoverv2.dao.PayViewDao;
import com.pribevel.imgrecoverv2.entity.PayEntry;
import com.pribevel.imgrecoverv2.http.HttpManager;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.ui.PayDialog;
import com.pribevel.imgrecoverv2.ui.activity.ImgYulanActivity;
import com.pribevel.imgrecoverv2.ui.activity.YiHuifuActivity;
import com.pribevel.imgrecoverv2.util.ImageSuffix;
import com.pribevel.imgrecoverv2.util.ImageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 6 to 9: an order and its payment, the recovery after a paid one, the recovered photos and
 * WeChat's pay request; then the order's error paths. A test's name is in the emulated storage's
 * path, so none holds "SDImageRecover", "thumb" or "imgcache", which the scan looks for in paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverJobTest {
    private static File recovered() {
        return new File(Environment.getExternalStorageDirectory(), "SDImageRecover");
    }

    /**
     * Opens the launcher on one photo file and, when cached, one JPEG in a cache file.
     */
    private static Activity launch(boolean cached) throws Exception {
        Host.file("DCIM/a.jpg", Host.photo(400, 300, "jpg"));
        if (cached) {
            // The four bytes of "head" put the JPEG at offset 4 inside c1 rather than at the
            // file's start.
            Host.file("cache/imgcache/c1", "head".getBytes(), Host.photo(250, 200, "jpg"));
        }
        return Host.launch();
    }

    private static void tapCell(Activity activity, int position) {
        Host.cell(activity, position).performClick();
        // One main-looper pass of about 20 ms lets the click's posted work run.
        Host.waitFor(() -> true);
    }

    private static PayDialog recoverUntilPayDialog(Activity launcher) {
        launcher.findViewById(R.id.btn_recover).performClick();
        // The order goes to the server and back before the dialog appears, so this polls for a
        // showing PayDialog; an earlier dialog stays the latest until then.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing());
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    private static PayEntry payEntry() {
        // Null until a payment ends, which is why the tests wait for it to be non-null.
        return PayViewDao.getInstance(ImageRecoverApplication.getInstance()).getPayEntryLiveData().getValue();
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidOrderRecoversNothing() throws Exception {
        Activity launcher = launch(false);
        tapCell(launcher, 0);
        PayDialog dialog = recoverUntilPayDialog(launcher);
        assertEquals("照片恢复", text(dialog, R.id.tv_pay_title));
        assertEquals("价格:2.00元", text(dialog, R.id.tv_pay_price));

        dialog.findViewById(R.id.btn_pay).performClick();
        // PayTask answers unpaid unless answerPaidForTest(true) is set, so this payment fails.
        Host.waitFor(() -> payEntry() != null);
        assertFalse(payEntry().isSuccess());
        assertEquals("支付失败", payEntry().getErrorMessage());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // A failed payment leaves no SDImageRecover folder at all.
        assertFalse(recovered().exists());
    }

    @Test
    public void paidOrderRecoversTheSelectedPhotos() throws Exception {
        // The flag is static, so the finally block clears it; otherwise later tests would pay
        // successfully.
        PayTask.answerPaidForTest(true);
        try {
            Activity launcher = launch(true);
            launcher.findViewById(R.id.btn_all_select).performClick();
            // Select-all picks both the file photo and the JPEG inside the cache file.
            Host.waitFor(() -> Host.text(launcher, R.id.tv_status).endsWith("已选2张"));
            recoverUntilPayDialog(launcher).findViewById(R.id.btn_pay).performClick();
            // Recovery runs after payment, and its end shows as the started YiHuifuActivity.
            Host.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);

            assertEquals(YiHuifuActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
            assertTrue(payEntry().isSuccess());
            // One media-scanner broadcast per recovered file.
            assertEquals(2, shadowOf(Host.app()).getBroadcastIntents().stream()
                    .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).count());
            File[] recovered = recovered().listFiles();
            // listFiles has no set order; sorting puts img_0 before img_1.
            Arrays.sort(recovered);
            assertEquals(2, recovered.length);
            assertTrue(recovered[0].getName().startsWith("img_0_400x300_"));
            assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg").toPath()),
                    Files.readAllBytes(recovered[0].toPath()));
            assertTrue(recovered[1].getName().matches("img_1_250x200_.*\\.jpg"));
            assertEquals(ImageSuffix.JPEG, ImageUtil.imageSuffix(recovered[1].getPath()));
            // The recovered file reads as a 250x200 JPEG from its own first bytes, so it starts at
            // the JPEG and not at the "head" prefix.
            assertArrayEquals(new int[]{250, 200}, ImageUtil.getImageWidthHeight(recovered[1].getPath()));

            // A second recovery, from the preview, shows its progress over the preview.
            Host.cell(launcher, 0).performLongClick();
            Activity preview = Robolectric.buildActivity(ImgYulanActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
            // Waits past the one-second window in which another order is dropped.
            Thread.sleep(1000);
            preview.findViewById(R.id.ll_huifu).performClick();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay).performClick();
            Host.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
            // The latest dialog's base context is the preview activity itself.
            assertSame(preview, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        } finally {
            PayTask.answerPaidForTest(false);
        }
    }

    @Test
    public void recoveredPhotosOpenThePaidPreview() throws Exception {
        // The name follows the img_N_WxH_ form the recovery writes, so the list shows it as a
        // recovered photo.
        Host.file("SDImageRecover/img_0_320x240_1_1.jpg", Host.photo(320, 240, "jpg"));
        YiHuifuActivity recovered = Robolectric.buildActivity(YiHuifuActivity.class).setup().get();
        assertEquals(1, Host.cells(recovered).size());
        // Size and suffix come from the file; the byte size after the comma depends on the
        // encoder, so only the start is checked.
        assertTrue(Host.cells(recovered).get(0).startsWith("320x240 | JPEG, "));

        Host.cell(recovered, 0).performClick();
        Intent intent = shadowOf(recovered).getNextStartedActivity();
        ImgYulanActivity preview = Robolectric.buildActivity(ImgYulanActivity.class, intent).setup().get();
        Host.waitFor(() -> true);

        assertEquals("1/1(张)", preview.getSupportActionBar().getTitle());
        // Opened from recovered photos, the preview hides the bottom bar, the checkbox and
        // ll_shuiyin_root.
        assertEquals(View.GONE, preview.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.cb_select).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.ll_shuiyin_root).getVisibility());
    }

    @Test
    public void weChatPayAnswerSendsThePayReq() throws Exception {
        Activity launcher = launch(false);
        tapCell(launcher, 0);
        recoverUntilPayDialog(launcher);

        // Sends the pay request directly with payplatformno 2000, bypassing the dialog's button,
        // so the answer takes the WeChat path.
        HttpManager.instance().Pay(new Gson().toJson(Map.of("imgcount", "1", "userid", ImageRecoverApplication.userid(), "payplatformno", "2000")));
        Host.waitFor(() -> ShadowLog.getLogsForTag("WXAPI").stream().anyMatch(log -> log.msg.startsWith("sendReq")));
        String sent = ShadowLog.getLogsForTag("WXAPI").stream().filter(log -> log.msg.startsWith("sendReq")).findFirst().get().msg;
        // Only the shape is checked: the fixed appId and partnerId, a prepayId starting wx,
        // Sign=WXPay and a 64-hex-digit sign; nonce, time and sign are matched by pattern.
        assertTrue(sent, sent.matches("sendReq appId=stub-app partnerId=stub-partner prepayId=wx\\w+ package=Sign=WXPay nonceStr=\\w+ timeStamp=\\d+ sign=[0-9a-f]{64}.*"));

        // Gson's lenient parsing accepts the unquoted keys and single quotes; a payorder that
        // isn't JSON makes the confirm report a data error.
        PayDao.getInstance().payConfirm(new Gson().fromJson("{head:{resultCode:'0'},data:{payplatformno:'2000',payorder:'not json'}}", PayResponseBean.class));
        Host.waitFor(() -> payEntry() != null);
        assertEquals("数据错误", payEntry().getErrorMessage());
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderErrorsAreShownAndCancelEndsTheOrder() throws Exception {
        Activity launcher = launch(false);
        launcher.findViewById(R.id.btn_recover).performClick();
        Host.waitFor(() -> true);
        // With nothing selected the button only shows a toast, and no dialog opens.
        assertEquals("请您至少选择一张恢复", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        tapCell(launcher, 0);
        // 100 blocks with none free or available make the storage check fail before any order.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        launcher.findViewById(R.id.btn_recover).performClick();
        Host.waitFor(() -> true);
        assertEquals("手机存储空间不足,请您清理后恢复!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Restores the sizes HostApplication registers, so later orders pass the check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);

        // A server's refusal shows its message; a second order within a second is dropped.
        OrderDao.getInstance().order("0");
        // Sent within a second of the first, so it is dropped and no PayDialog appears.
        OrderDao.getInstance().order("1");
        Host.waitFor(() -> "imgcount must be a positive number".equals(ShadowToast.getTextOfLatestToast()));
        // Waits out the window so that a late dialog from the second order would have shown.
        Thread.sleep(1000);
        Host.waitFor(() -> true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayDialog);

        // With the server down the request fails and the network-error toast shows; the finally
        // block restarts it so the last step can order.
        stubs.server.PayServer.stop();
        try {
            launcher.findViewById(R.id.btn_recover).performClick();
            Host.waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Host.startServer();
        }

        // Again waits past the one-second window after the failed order.
        Thread.sleep(1000);
        recoverUntilPayDialog(launcher).findViewById(R.id.btn_cancel).performClick();
        Host.waitFor(() -> payEntry() != null);
        // Cancelling ends the order with a user-cancel error rather than success.
        assertEquals("用户取消", payEntry().getErrorMessage());
        assertFalse(payEntry().isSuccess());
    }
}
