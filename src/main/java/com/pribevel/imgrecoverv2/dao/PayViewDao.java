/*
 * Runs the screen-side flow for recovering selected images, joining OrderDao, PayDao and PayDialog
 * through their callbacks. recoverPay checks the selection and free space, then either requests an
 * order or goes straight to recovery. An order result opens the pay dialog; confirming it starts a
 * pay request, whose confirmation launches the SDK, and a successful payment calls recoverFile.
 * The fields written at each step (activity, imageInfos, imgcount, payorderno, contactno) are read
 * by later steps, so the steps depend on this order. HUD changes are posted to the main thread
 * because the callbacks arrive on background threads, and outcomes are published through
 * payEntryLiveData.
 */
package com.pribevel.imgrecoverv2.dao;

import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.pribevel.imgrecoverv2.bean.http.response.OrderResponseBean;
import com.pribevel.imgrecoverv2.bean.http.response.PayResponseBean;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.PayEntry;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.ui.PayDialog;
import com.pribevel.imgrecoverv2.ui.activity.YiHuifuActivity;
import com.pribevel.imgrecoverv2.util.FileUtil;
import com.pribevel.imgrecoverv2.util.ImageCache;
import com.pribevel.imgrecoverv2.util.ImageType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayViewDao implements OrderDao.OrderCallback, PayDao.PayCallback, PayDialog.PayDialogCallback {

    private static final String TAG = "payviewdao";

    private final OrderDao orderDao;
    private final PayDao payDao;
    private final ImageRecoverApplication application;
    private static PayViewDao payViewDao;
    /**
     * Rebuilt by each recoverPay for the current activity; onOrderSuccess shows it, so recoverPay
     * must have run first.
     */
    private PayDialog payDialog;

    private volatile AppCompatActivity activity;
    private volatile List<ImageInfo> imageInfos;
    private volatile PayResponseBean payResponseBean;
    /**
     * Set from the local selection count in recoverPay, then replaced by the server's count in
     * onOrderSuccess; it gives the progress maximum and the count sent with the pay request.
     */
    private volatile String imgcount;
    private volatile String paytitle;
    private volatile String paycontent;
    private volatile String payprice;
    /**
     * Filled by onPayConfirm; together with contactno from the dialog it is passed to recoverFile
     * after a successful payment.
     */
    private volatile String payorderno;
    private volatile String payplatformno;
    private volatile String contactno;
    /**
     * Created and dismissed only inside main-thread runnables, while the calls that schedule them
     * come from background callbacks.
     */
    volatile KProgressHUD orderhud;
    volatile KProgressHUD payhud;
    private KProgressHUD recoverHud;
    /**
     * Publishes each attempt's outcome: failure on a pay error or cancel, and after a recovery,
     * success only when no image failed.
     */
    private MutableLiveData<PayEntry> payEntryLiveData = new MutableLiveData<>();
    /**
     * True while a recovery runs, so a call arriving in the meantime returns without copying.
     */
    private AtomicBoolean recoverFile = new AtomicBoolean(false);

    /**
     * Registers this object as the OrderDao and PayDao listener, replacing any listener set
     * earlier.
     */
    private PayViewDao(ImageRecoverApplication application) {
        this.application = application;
        orderDao = OrderDao.getInstance();
        payDao = PayDao.getInstance();
        orderDao.setOrderCallback(this);
        payDao.setPayCallback(this);
    }

    /**
     * The application passed on the first call is kept; arguments from later calls are ignored.
     */
    public static PayViewDao getInstance(ImageRecoverApplication application) {
        if (payViewDao == null) {
            synchronized (PayViewDao.class) {
                if (payViewDao == null) {
                    payViewDao = new PayViewDao(application);
                }
            }
        }
        return payViewDao;
    }

    public MutableLiveData<PayEntry> getPayEntryLiveData() {
        return payEntryLiveData;
    }

    /**
     * Stores the activity and list for the later callbacks and points PayDao at this activity for
     * the Alipay page.
     */
    public void recoverPay(AppCompatActivity activity, List<ImageInfo> imageInfos) {
        this.activity = activity;
        this.imageInfos = imageInfos;
        payDialog = new PayDialog(activity, this);
        payDao.setActivity(activity);
        // Becomes true at the first selected image; an empty list leaves it false and shows the
        // toast.
        boolean select = false;
        for (ImageInfo image : imageInfos) {
            select = image.isSelect();
            if (select) {
                break;
            }
        }
        if (!select) {
            Toast.makeText(activity, "请您至少选择一张恢复", Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: three selected images of 1, 2 and 1 MB give count 3 and filesize 4 MB, compared
        // against free internal memory.
        int count = 0;
        long filesize = 0L;
        for (ImageInfo image : imageInfos) {
            if (image.isSelect()) {
                count++;
                filesize += image.getImgSize();
            }
        }
        if (filesize > FileUtil.getAvailableInternalMemorySizeLong()) {
            Toast.makeText(activity, "手机存储空间不足,请您清理后恢复!", Toast.LENGTH_SHORT).show();
            return;
        }

        imgcount = "" + count;
        // Recovery is free for three days after this timestamp (seconds); afterwards an order is required
        long currentTime = 1530780354;
        // 60*60*24*3 is 259200 seconds. The order path starts once more time than that has passed;
        // the other branch skips payment and recovers with fixed order and contact values.
        if (System.currentTimeMillis() / 1000 - currentTime > 60 * 60 * 24 * 3) {
            OrderDao.getInstance().order("" + count);
        } else {
            recoverFile("vivo_mianfei", "00000000");
        }
    }

    /**
     * Any order HUD still showing is dismissed first, so only one exists.
     */
    private void showOrderDialog() {
        application.appExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    if (orderhud != null) {
                        orderhud.dismiss();
                        orderhud = null;
                    }
                    orderhud = KProgressHUD.create(activity)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("请稍等")
                            .setDetailsLabel("正在获取订单信息...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                }
            }
        });
    }

    private void dismissOrderDialog() {
        if (activity != null) {
            application.appExecutors().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (orderhud != null) {
                        orderhud.dismiss();
                        orderhud = null;
                    }
                }
            });

        }
    }

    /**
     * Same pattern as the order HUD, for the wait on payment details.
     */
    private void showPayorderDialog() {
        if (activity != null) {
            application.appExecutors().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (payhud != null) {
                        payhud.dismiss();
                        payhud = null;
                    }
                    payhud = KProgressHUD.create(activity)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("请稍等")
                            .setDetailsLabel("正在获支付信息...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                }
            });

        }
    }

    private void dismissPayorderDialog() {
        if (activity != null) {
            application.appExecutors().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (payhud != null) {
                        payhud.dismiss();
                        payhud = null;
                    }
                }
            });
        }
    }

    /**
     * Builds the pie progress HUD without showing it; callers run on the main thread and then set
     * its maximum or progress.
     */
    private void initHud() {
        if (activity != null) {
            if (recoverHud != null) {
                recoverHud.dismiss();
                recoverHud = null;
            }
            recoverHud = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                    .setCancellable(false)
                    .setLabel("照片恢复中...");
        }
    }

    @Override
    public void onStarGetOrder() {
        showOrderDialog();
    }

    /**
     * The server's values replace the local count and fill the dialog text; the dialog opens on
     * the main thread.
     */
    @Override
    public void onOrderSuccess(OrderResponseBean orderResponseBean) {
        dismissOrderDialog();
        imgcount = orderResponseBean.getData().getImgcount();
        paytitle = orderResponseBean.getData().getPaytitle();
        paycontent = orderResponseBean.getData().getPaycontent();
        payprice = orderResponseBean.getData().getPayprice();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payDialog.show(paytitle, paycontent, payprice);
            }
        });
    }

    /**
     * Shows OrderDao's failure message as a toast on the main thread.
     */
    @Override
    public void onOrderFaile(final String msg) {
        dismissOrderDialog();
        application.appExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onPayStartGetPayInfo() {
        showPayorderDialog();
    }

    @Override
    public void onPayStopGetPayInfo() {
        dismissPayorderDialog();
    }

    /**
     * Keeps the order number for the recovery after payment, then has PayDao launch the SDK for
     * the returned channel.
     */
    @Override
    public void onPayConfirm(PayResponseBean payResponseBean) {
        dismissPayorderDialog();
        payorderno = payResponseBean.getData().getPayorderno();
        payplatformno = payResponseBean.getData().getPayplatformno();
        this.payResponseBean = payResponseBean;
        PayDao.getInstance().payConfirm(payResponseBean);
    }

    /**
     * Uses payorderno saved in onPayConfirm and contactno saved when the dialog was confirmed.
     */
    @Override
    public void onPaySuccess() {
        dismissPayorderDialog();
        recoverFile(payorderno, contactno);
    }

    /**
     * postValue is used because this can run on an EventBus or pool thread.
     */
    @Override
    public void onPayError(String resultCode, final String resultMsg) {
        dismissPayorderDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
            }
        });
        getPayEntryLiveData().postValue(new PayEntry().setSuccess(false).setErrorMessage(resultMsg));
    }

    /**
     * Always starts an Alipay request with the current imgcount, which after onOrderSuccess is the
     * server's count; the contact number is kept for the recovery record.
     */
    @Override
    public void payConfirm(PayDialog payDialog, String contactno) {
        payDialog.dismiss();
        this.contactno = contactno;
        PayDao.getInstance().pay("" + imgcount, PayDao.PayEnum.ALIPAY);

    }

    /**
     * Closes every HUD this flow may have opened and publishes a cancelled outcome.
     */
    @Override
    public void cancelPay(PayDialog payDialog) {
        payDialog.dismiss();
        dismissPayorderDialog();
        dismissOrderDialog();
        getPayEntryLiveData().postValue(new PayEntry().setSuccess(false).setErrorMessage("用户取消"));
    }

    /**
     * Does nothing without an activity. On the disk executor it copies each selected image into
     * the SDImageRecover folder on external storage and reports progress on the main thread. It
     * then records the folder with the order and contact numbers and opens YiHuifuActivity.
     */
    private void recoverFile(String payorderno, String contactno) {
        if (activity != null) {
            application.appExecutors().diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    if (recoverFile.get()) {
                        return;
                    }
                    recoverFile.set(true);
                    Log.i(TAG, "start recover file");
                    final String recoverPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SDImageRecover";
                    File recoverDir = new File(recoverPath);
                    if (!recoverDir.exists()) {
                        recoverDir.mkdirs();
                    }
                    application.appExecutors().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (recoverHud == null) {
                                initHud();
                            }
                            // The maximum is imgcount parsed as an integer, and progress rises by
                            // one per selected image, so the bar fills when the two counts match.
                            recoverHud.setMaxProgress(Integer.valueOf(imgcount));
                            recoverHud.show();
                        }
                    });
                    // idx counts selected images from 1 and rises before the copy, so a failed
                    // image still advances the progress.
                    long idx = 0L;
                    int failed = 0;
                    for (ImageInfo imageInfo : imageInfos) {
                        if (imageInfo.isSelect()) {
                            idx++;
                            final int index = (int) idx;
                            application.appExecutors().mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (recoverHud == null) {
                                        initHud();
                                    }
                                    recoverHud.setProgress(index);
                                }
                            });
                            // Example: a 640x480 image at idx 3 becomes
                            // "img_<ordinal>_640x480_3_<millis>" followed by its file suffix; idx
                            // and the current time keep names apart within one run.
                            String outPath = recoverPath + File.separator  +
                                    "img_" + imageInfo.getImageType().ordinal() +
                                    "_" + imageInfo.getImgWidth() +
                                    "x" + imageInfo.getImgHeight() +
                                    "_" + idx +
                                    "_" + System.currentTimeMillis() +
                                    imageInfo.getImageSuffix().getFileSuffix();
                            // Plain files are copied as they are. Cache entries are decoded from
                            // the region between head and tail index and saved as JPEG, with the
                            // bitmap recycled in finally whether the save worked or not.
                            if (imageInfo.getImageType() == ImageType.IMAGE) {
                                try {
                                    FileUtil.copyFileUsingStream(new File(imageInfo.getImgPath()), new File(outPath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    failed++;
                                    // Skips the media scan for an image that was not written.
                                    continue;
                                }
                            } else if (imageInfo.getImageType() == ImageType.IMAGECACHE) {
                                Bitmap bitmap = ImageCache.getBitmapByImageCache(imageInfo.getImgPath(), imageInfo.getHeadIndex(), imageInfo.getTailIndex(), Bitmap.Config.ARGB_8888, 1);
                                try {
                                    FileUtil.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, new File(outPath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    failed++;
                                    continue;
                                } finally {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                            // The media scanner broadcast makes the new file appear in the
                            // gallery.
                            Uri uri = Uri.fromFile(new File(outPath));
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        }
                    }
                    Log.i(TAG, "end recover file");
                    // Example: two failures give "2张照片恢复失败"; with none, failure stays null and the
                    // success text is shown.
                    final String failure = failed == 0 ? null : failed + "张照片恢复失败";
                    // Cleared before the folder is recorded, so a new recovery may start.
                    recoverFile.set(false);
                    AddRecoverListDao.getInstance().addRecoverList(new File(recoverPath), payorderno, contactno);

                    application.appExecutors().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (recoverHud == null) {
                                initHud();
                            }
                            recoverHud.dismiss();
                            // Made anew for the next recovery, which may run from another activity.
                            recoverHud = null;
                            Toast.makeText(activity, failure == null ? "恢复成功,请到系统相册/SDImageRecover查看照片" : failure, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(activity, YiHuifuActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                    // Success is true only when no image failed; the message is then null.
                    getPayEntryLiveData().postValue(new PayEntry().setSuccess(failure == null).setErrorMessage(failure));
                }
            });

        }
    }

    /**
     * Posts through the application's main-thread executor rather than an activity method, so it
     * behaves the same from every thread the callbacks use.
     */
    private void runOnUiThread(Runnable runnable) {
        application.appExecutors().mainThread().execute(runnable);
    }
}
