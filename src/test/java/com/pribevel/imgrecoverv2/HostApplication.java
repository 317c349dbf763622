package com.pribevel.imgrecoverv2;

import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part under Robolectric: a new app each test (the app's singletons and EventBus made
 * anew), Fresco with native code off as the JVM can't load it, and storage for the device.
 */
public class HostApplication extends ImageRecoverApplication {
    @Override
    public void onCreate() {
        try {
            for (String[] singleton : new String[][]{{"dao.ImageScanDataDao", "imageScanDataDao"},
                    {"dao.OrderDao", "orderDao"}, {"dao.PayDao", "payDao"}, {"dao.PayViewDao", "payViewDao"}}) {
                reset(Class.forName("com.pribevel.imgrecoverv2." + singleton[0]), singleton[1]);
            }
            reset(EventBus.class, "defaultInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    private static void reset(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
