/*
 * Drives one payment from request to result. pay() sends the order details through HttpManager,
 * and onReceive takes the server's reply, which arrives as a PayResponseBean event on the default
 * EventBus. payConfirm then starts either the WeChat SDK or the Alipay SDK with the order string
 * it returns. Every stage reports to the single PayCallback that setPayCallback installs.
 * setActivity must be called before an Alipay payment, since the payment task is built from the
 * stored activity.
 */
package com.pribevel.imgrecoverv2.dao;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.shanlin.gsonlibrary.GsonUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pribevel.imgrecoverv2.bean.http.response.PayResponseBean;
import com.pribevel.imgrecoverv2.dao.bean.PayResult;
import com.pribevel.imgrecoverv2.http.HttpManager;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.util.PublicUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDao {

    /**
     * Read by the Alipay task when it runs, so whatever setActivity holds at that moment hosts the
     * payment page.
     */
    private volatile Activity activity;

    /**
     * Maps the server's payplatformno codes to the two supported channels; getPaycode supplies the
     * value sent in pay requests.
     */
    public enum PayEnum {
        ALIPAY("1000", "支付宝支付"),
        WEIXINPAY("2000", "微信支付");
        private final String paycode;
        private final String payname;

        PayEnum(String paycode, String payname) {
            this.paycode = paycode;
            this.payname = payname;
        }

        public String getPaycode() {
            return paycode;
        }

        public String getPayname() {
            return payname;
        }

        /**
         * Linear search over the constants; returns null for an unknown code and also for null
         * input, because a constant's code never equals null.
         */
        public static PayEnum payEnumOf(final String paycode) {
            for (PayEnum pe : values()) {
                if (pe.getPaycode().equals(paycode)) {
                    return pe;
                }
            }
            return null;
        }
    }

    private static PayDao payDao;
    private final Executor executor;
    private final IWXAPI iwxapi;
    private volatile PayCallback payCallback;


    /**
     * Built once through getInstance, so the default bus holds one registration and onReceive gets
     * response events for the life of the instance. The WeChat handle is made from the application
     * context rather than an activity.
     */
    private PayDao() {
        executor = Executors.newCachedThreadPool();
        iwxapi = WXAPIFactory.createWXAPI(ImageRecoverApplication.getContext(), null);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the shared instance lazily under a class lock, re-checking inside the lock so two
     * racing first calls build only one.
     */
    public static PayDao getInstance() {
        if (payDao == null) {
            synchronized (PayDao.class) {
                if (payDao == null) {
                    payDao = new PayDao();
                }
            }
        }
        return payDao;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one. Returns this for chaining.
     */
    public PayDao setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
        return this;
    }

    public PayDao setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Epoch milliseconds of the last accepted pay call; it starts at zero, so the first call
     * always passes.
     */
    AtomicLong time = new AtomicLong(0);

    /**
     * Drops repeat taps: a call less than 1000 ms after the last accepted one returns with no
     * callback. Example: accepted at 5000, a call at 5600 gives 600 < 1000 and is dropped, while a
     * call at 6000 gives 1000 and proceeds.
     */
    public void pay(String imgcount, PayEnum payEnum) {
        long curTime = System.currentTimeMillis();
        if (curTime - time.get() < 1000) {
            return;
        }
        time.set(curTime);
        HashMap<String, String> map = new HashMap<>();
        map.put("imgcount", "" + imgcount);
        map.put("userid", ImageRecoverApplication.userid());
        map.put("payplatformno", "" + payEnum.getPaycode());
        map.put("deviceplatformno", "2000");
        // Model, SDK string and release, joined by commas.
        map.put("devicename", Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
        map.put("softname", "img_recover");
        map.put("payapppackage", PublicUtil.getAppPackage());
        map.put("payappname", PublicUtil.getAppName());
        map.put("devicechannel", PublicUtil.metadata("UMENG_CHANNEL"));
        map.put("paydesc", getPaydesc());
        HttpManager.instance().Pay(GsonUtil.gson().toJson(map));
        // Called after the request is handed off, so the listener can show its waiting indicator.
        onPayStartGetPayInfo();
    }

    /**
     * Records whether the Alipay and WeChat packages are installed, e.g. "有 支付宝；无 微信。" when only
     * the first is found.
     */
    private String getPaydesc() {
        StringBuffer payDesc = new StringBuffer();
        if (PublicUtil.checkApkExist("com.eg.android.AlipayGphone")) {
            payDesc.append("有 支付宝；");
        } else {
            payDesc.append("无 支付宝；");
        }
        if (PublicUtil.checkApkExist("com.tencent.mm")) {
            payDesc.append("有 微信。");
        } else {
            payDesc.append("无 微信。");
        }
        return payDesc.toString();
    }

    private void onPayStartGetPayInfo() {
        if (payCallback != null) {
            payCallback.onPayStartGetPayInfo();
        }
    }

    /**
     * Runs on an EventBus background thread, so every callback it triggers fires off the main
     * thread. The stop callback comes first so the waiting indicator closes whatever the outcome.
     * Result code "0" counts as success; any other code is passed on with the server's message; a
     * null bean or head becomes code "-1".
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceive(PayResponseBean payResponseBean) {
        onPayStopGetPayInfo();
        if (payResponseBean != null && payResponseBean.getHead() != null && "0".equals(payResponseBean.getHead().getResultCode())) {
            onPayConfirm(payResponseBean);
        } else if (payResponseBean != null && payResponseBean.getHead() != null) {
            onPayError(payResponseBean.getHead().getResultCode(), payResponseBean.getHead().getResultMsg());
        } else {
            onPayError("-1", "网络错误");
        }
    }

    private void onPayConfirm(PayResponseBean payResponseBean) {
        if (payCallback != null) {
            payCallback.onPayConfirm(payResponseBean);
        }
    }

    /**
     * Reads the channel code from the confirmed order and hands its payorder string to the
     * matching SDK launcher.
     */
    public void payConfirm(PayResponseBean payResponseBean) {
        PayEnum payEnum = PayEnum.payEnumOf(payResponseBean.getData().getPayplatformno());
        switch (payEnum) {
            case WEIXINPAY:
                goWeixinPay(payResponseBean.getData().getPayorder());
                break;
            case ALIPAY:
                goAlipay(payResponseBean.getData().getPayorder());
                break;
            default:
                break;
        }
    }

    /**
     * Parses the payorder JSON into a WeChat PayReq; optString gives an empty string for a missing
     * key, so only malformed JSON reaches the error path. The outcome does not return here;
     * callers report it through onWeixinpaySuccess or onWeixinPayFail.
     */
    private void goWeixinPay(String payorder) {
        try {
            JSONObject jsonObject = new JSONObject(payorder);
            PayReq request = new PayReq();
            request.appId = jsonObject.optString("appid");
            request.partnerId = jsonObject.optString("partnerid");
            request.prepayId = jsonObject.optString("prepayid");
            request.packageValue = jsonObject.optString("package");
            request.nonceStr = jsonObject.optString("noncestr");
            request.timeStamp = jsonObject.optString("timestamp");
            request.sign = jsonObject.optString("sign");
            iwxapi.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
            onPayError("","数据错误");
        }
    }

    public void onWeixinpaySuccess() {
        notifyPaySuccess();
    }

    public void onWeixinPayFail(String resultCode, String resultMsg) {
        onPayError(resultCode, resultMsg);
    }


    private void onPayStopGetPayInfo() {
        if (payCallback != null) {
            payCallback.onPayStopGetPayInfo();
        }
    }

    /**
     * payV2 blocks until the user leaves the payment page, so it runs on the cached pool, and the
     * result callbacks fire on that pool thread. Status "9000" is success, "6001" and "6002" map
     * to fixed messages, and any other status goes to notifyPayFail.
     */
    private void goAlipay(final String orderInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                PayResult payResult = new PayResult(result);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                if (TextUtils.equals(resultStatus, "9000")) {
                    notifyPaySuccess();
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    onPayError("", "用户取消");
                } else if (TextUtils.equals(resultStatus, "6002")) {
                    onPayError("", "网络错误");
                } else {
                    notifyPayFail(resultInfo);
                }
            }
        });
    }

    /**
     * Public so other components can report errors to the same listener; with no listener the
     * error is dropped.
     */
    public void onPayError(String resultCode, String resultMsg) {
        if (payCallback != null) {
            payCallback.onPayError(resultCode, resultMsg);
        }
    }

    /**
     * Reports a fixed failure message with an empty code; resultInfo is not passed on.
     */
    private void notifyPayFail(String resultInfo) {
        if (payCallback != null) {
            payCallback.onPayError("", "支付失败");
        }
    }

    private void notifyPaySuccess() {
        if (payCallback != null) {
            payCallback.onPaySuccess();
        }
    }

    /**
     * Removes the bus registration made in the constructor.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    /**
     * For one payment the calls come in this order: start once the request is sent, stop when the
     * response arrives, then confirm or error; after confirm, success or error once the SDK
     * finishes.
     */
    public interface PayCallback {
        void onPayStartGetPayInfo();

        void onPayStopGetPayInfo();

        void onPayConfirm(PayResponseBean payResponseBean);

        void onPaySuccess();

        void onPayError(String code, String resultMsg);

    }
}
