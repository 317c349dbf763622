/*
 * Places an order for a number of images and reports the outcome to one registered callback. order
 * throttles calls and sends a JSON body with the image count and user id through HttpManager. The
 * response arrives later as an OrderResponseBean event on the default EventBus, which the
 * singleton joins when created, and onReceive maps it to success or failure.
 */
package com.pribevel.imgrecoverv2.dao;

import com.shanlin.gsonlibrary.GsonUtil;
import com.pribevel.imgrecoverv2.bean.http.response.OrderResponseBean;
import com.pribevel.imgrecoverv2.http.HttpManager;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderDao {
    private static OrderDao orderDao = null;
    /**
     * Only one callback is kept; setting a new one replaces the previous one.
     */
    private OrderCallback orderCallback;

    public static OrderDao getInstance() {
        if (null == orderDao) {
            synchronized (OrderDao.class) {
                if (null == orderDao) {
                    orderDao = new OrderDao();
                }
            }
        }
        return orderDao;
    }

    private OrderDao() {
        EventBus.getDefault().register(this);
    }

    public interface OrderCallback {

        void onStarGetOrder();

        void onOrderSuccess(OrderResponseBean bean);

        void onOrderFaile(String msg);

    }

    /**
     * Returns this so a caller can chain order after it.
     */
    public OrderDao setOrderCallback(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
        return this;
    }

    /**
     * Time in milliseconds of the last accepted order call.
     */
    AtomicLong time = new AtomicLong(0);

    /**
     * A call within 1000 ms of the last accepted one returns with no callback or request. Example:
     * accepted at 5000, a call at 5600 is ignored and one at 6000 is accepted.
     */
    public void order(String imgCount) {
        if (System.currentTimeMillis() - time.get() >= 1000) {
            time.set(System.currentTimeMillis());
        } else {
            return;
        }
        if (null != orderCallback) {
            orderCallback.onStarGetOrder();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("imgcount", "" + imgCount);
        map.put("userid", ImageRecoverApplication.userid());
        HttpManager.instance().Order(GsonUtil.gson().toJson(map));
    }


    /**
     * Runs on an EventBus background thread, so callbacks fire off the main thread. Result code
     * "0" means success; a missing bean or head gives a fixed message, and any other code passes
     * the server's resultMsg.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceive(OrderResponseBean bean) {
        if (null == bean || null == bean.getHead() || !"0".equals(bean.getHead().getResultCode())) {
            if (null == bean || null == bean.getHead()) {
                if (null != orderCallback) {
                    orderCallback.onOrderFaile("网络错误");
                }
            } else {
                if (null != orderCallback) {
                    orderCallback.onOrderFaile(bean.getHead().getResultMsg());
                }
            }
        } else {
            if (null != orderCallback) {
                orderCallback.onOrderSuccess(bean);
            }
        }
    }
}
