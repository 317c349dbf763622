/*
 * Each public call hands its JSON to post, which runs it on a cached thread pool, so calls can
 * overlap and finish in any order. request POSTs the JSON to the server URL plus a path and
 * returns the body as text. post turns that text into the bean class with Gson and posts it to the
 * default EventBus, where subscribers to that class receive it. When there is no bean class, the
 * answer is dropped and a failure is only logged.
 */
package com.pribevel.imgrecoverv2.http;

import android.util.Log;

import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.bean.http.response.OrderResponseBean;
import com.pribevel.imgrecoverv2.bean.http.response.PayResponseBean;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.shanlin.gsonlibrary.GsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Talks to the order and pay server named by the string resource server_url. Each call runs on a
 * background thread and posts the answer on EventBus; a failed call posts an empty bean.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final HttpManager httpManager = new HttpManager();
    /**
     * A cached pool makes a new thread when none is idle, so a slow call does not hold up the
     * others.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    public static HttpManager instance() {
        return httpManager;
    }

    public void Order(String json) {
        post("order", json, OrderResponseBean.class);
    }

    public void Pay(String json) {
        post("pay", json, PayResponseBean.class);
    }

    /**
     * Records a recovery; nothing waits for the answer.
     */
    public void AddRecoverList(String json) {
        post("addrecoverlist", json, null);
    }

    private void post(final String path, final String json, final Class<?> beanClass) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object bean;
                try {
                    String answer = request(path, json);
                    // No bean class means AddRecoverList; its reply is ignored even when it
                    // arrives.
                    if (beanClass == null) {
                        return;
                    }
                    bean = GsonUtil.gson().fromJson(answer, beanClass);
                } catch (Exception e) {
                    Log.e(TAG, path + " failed", e);
                    if (beanClass == null) {
                        return;
                    }
                    try {
                        // The no-arg constructor leaves head and data null, so subscribers must
                        // check getHead() for null before reading resultCode.
                        bean = beanClass.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException impossible) {
                        throw new IllegalStateException(impossible);
                    }
                }
                EventBus.getDefault().post(bean);
            }
        });
    }

    private String request(String path, String json) throws IOException {
        // The path is appended as is: a server_url ending in /api/ plus "order" gives
        // .../api/order.
        URL url = new URL(ImageRecoverApplication.getContext().getString(R.string.server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Allows up to 10 s to connect and 20 s for each read; a timeout throws, and post
            // treats it as a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream is = connection.getInputStream()) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        } finally {
            // The finally block disconnects on both success and failure.
            connection.disconnect();
        }
    }
}
