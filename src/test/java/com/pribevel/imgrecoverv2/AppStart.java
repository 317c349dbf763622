package com.pribevel.imgrecoverv2;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host does: mvn -q test -Dtest=AppStart -Dphotos=DIR copies DIR into the
 * emulated external storage, opens the launcher, lets the scan finish and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String photos = System.getProperty("photos");
        if (photos != null && !photos.isEmpty()) {
            FileUtils.copyDirectory(new File(photos), Environment.getExternalStorageDirectory());
        }
        Activity launcher = Host.launch();
        System.out.println(Host.text(launcher, R.id.tv_status));
        for (String cell : Host.cells(launcher)) {
            System.out.println(cell);
        }
    }
}
