// Stand-in for the WeChat open SDK (billing; not served by any registry here): its API logs each
// request and answers false, as where WeChat is not installed.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String registeredAppId) {
                Log.i("WXAPI", "registerApp " + registeredAppId);
                return false;
            }

            @Override
            public boolean sendReq(PayReq request) {
                Log.i("WXAPI", "sendReq appId=" + request.appId + " partnerId=" + request.partnerId
                        + " prepayId=" + request.prepayId + " package=" + request.packageValue
                        + " nonceStr=" + request.nonceStr + " timeStamp=" + request.timeStamp
                        + " sign=" + request.sign + ": WeChat is not installed");
                return false;
            }
        };
    }
}
