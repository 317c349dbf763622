/*
 * Reads facts about this app and the installed packages from the PackageManager, always through
 * the context that ImageRecoverApplication.getContext() returns.
 */
package com.pribevel.imgrecoverv2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

/**
 * Facts about this app and the phone that go with a pay request.
 */
public class PublicUtil {

    public static String getAppPackage() {
        return ImageRecoverApplication.getContext().getPackageName();
    }

    public static String getAppName() {
        Context context = ImageRecoverApplication.getContext();
        // loadLabel gives the manifest label, or the package name when no label is set, as a
        // CharSequence.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The application's meta-data value for key, or null when absent.
     */
    public static String metadata(String key) {
        try {
            ApplicationInfo info = ImageRecoverApplication.getContext().getPackageManager()
                    .getApplicationInfo(getAppPackage(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data for the app, and getString
            // also yields null when the key is missing.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean checkApkExist(String packageName) {
        try {
            // Flags 0 asks for no extra detail; only whether the lookup throws matters.
            ImageRecoverApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
