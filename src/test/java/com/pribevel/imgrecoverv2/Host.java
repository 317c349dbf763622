package com.pribevel.imgrecoverv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pribevel.imgrecoverv2.dao.ImageScanDataDao;
import com.pribevel.imgrecoverv2.entity.ImageScan;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import stubs.server.PayServer;

/**
 * The host's part for the start and the tests: the server stand-in, photos in the emulated
 * storage, the launcher as the manifest declares it, and reading the grid.
 */
public final class Host {

    public static void startServer() throws IOException {
        PayServer.start(Uri.parse(app().getString(R.string.server_url)).getPort());
    }

    public static ImageRecoverApplication app() {
        return ImageRecoverApplication.getInstance();
    }

    public static ImageScanDataDao dao() {
        return ImageScanDataDao.getInstance(app());
    }

    /**
     * Starts the server stand-in, opens the launcher activity and lets its scan finish.
     */
    public static Activity launch() throws Exception {
        startServer();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> dao().getImageScanData().getValue() != null
                && dao().getImageScanData().getValue().getImageScanState() == ImageScan.ImageScanState.END_SCAN);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each grid cell's two texts, "WxH | suffix, size", as the adapter binds them.
     */
    public static List<String> cells(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
            adapter.bindViewHolder(holder, i);
            cells.add(((TextView) holder.itemView.findViewById(R.id.imgChicunTextView)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.imgDaxiaoTextView)).getText());
        }
        return cells;
    }

    /**
     * The grid's cell at position, once laid out.
     */
    public static View cell(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A photo of random pixels, so it doesn't compress: format "jpg" or "png".
     */
    public static byte[] photo(int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width * 31 + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * Writes the parts one after the other into the emulated external storage.
     */
    public static File file(String path, byte[]... parts) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }
}
