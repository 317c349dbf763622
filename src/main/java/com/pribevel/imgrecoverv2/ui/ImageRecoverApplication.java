/*
 * Sets the static instance and Fresco up in onCreate, before any screen runs. The static helpers
 * reach preferences through that instance, so calling them before onCreate throws
 * NullPointerException.
 */
package com.pribevel.imgrecoverv2.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pribevel.imgrecoverv2.AppExecutors;

import java.util.UUID;

/**
 * The app: its executors and its settings, kept in the preferences file "img_recover_config".
 */
public class ImageRecoverApplication extends Application {
    private static ImageRecoverApplication instance;
    /**
     * One AppExecutors for the whole process, reached through getInstance().appExecutors().
     */
    private final AppExecutors appExecutors = new AppExecutors();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
    }

    public static ImageRecoverApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public AppExecutors appExecutors() {
        return appExecutors;
    }

    private static SharedPreferences config() {
        return instance.getSharedPreferences("img_recover_config", Context.MODE_PRIVATE);
    }

    /**
     * The smallest photo the scan lists, in KB.
     */
    public static int filterLen() {
        // Gives 30 until setFilterLen stores a value. setFilterLen writes with apply, which saves
        // to disk in the background.
        return config().getInt("filterLen", 30);
    }

    public static void setFilterLen(int filterLen) {
        config().edit().putInt("filterLen", filterLen).apply();
    }

    /**
     * Defaults are true for JPEG and false for PNG until something writes these keys.
     */
    public static boolean filterJpg() {
        return config().getBoolean("filterJpg", true);
    }

    public static boolean filterPng() {
        return config().getBoolean("filterPng", false);
    }

    /**
     * This install's id for the server, made once.
     */
    public static synchronized String userid() {
        String userid = config().getString("userid", null);
        if (userid == null) {
            userid = UUID.randomUUID().toString().replace("-", "");
            config().edit().putString("userid", userid).apply();
        }
        return userid;
    }
}
