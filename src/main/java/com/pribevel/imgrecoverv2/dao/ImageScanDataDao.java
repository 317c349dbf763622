/*
 * Scans device storage for recoverable pictures and publishes them to the UI through LiveData. A
 * scan request from loadImageInfos or findFile is queued on findQueues and run by one background
 * thread. That thread resets the shared results, lists the storage volumes and walks them twice:
 * first for cache files holding embedded JPEG data, then for ordinary image files, each pass
 * spread over a thread pool. Accepted images collect in imagesTemp, and notifyDataChanged copies
 * them in batches, under lock, into the sorted published list. stopLoad raises searchStop, which
 * the file filters and the publisher check to cut a running walk short.
 */
package com.pribevel.imgrecoverv2.dao;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.pribevel.imgrecoverv2.entity.ImageFileInfo;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.ImageScan;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.util.FileUtil;
import com.pribevel.imgrecoverv2.util.ImageSuffix;
import com.pribevel.imgrecoverv2.util.ImageType;
import com.pribevel.imgrecoverv2.util.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.libjpeg.Image;

/**
 * One instance per process, obtained through getInstance; all scan state lives in its fields and
 * is shared by the worker thread, the pool threads and UI callers.
 */
public class ImageScanDataDao {


    private static final String TAG = "ImageScanDataDao";
    /**
     * The list observers see; the same list object is changed in place under lock and posted
     * again, so observers receive the same reference each time.
     */
    private MutableLiveData<List<ImageInfo>> imageInfoData = new MutableLiveData<>();
    /**
     * Carries scan lifecycle states such as START_SCAN, SCANNING, END_SCAN, CANCEL, CHECK and
     * CHANGE to observers.
     */
    private MutableLiveData<ImageScan> imageScanData = new MutableLiveData<>();
    private final ImageRecoverApplication application;
    /**
     * Set once by getInstance; later calls return it whatever application they pass.
     */
    private static ImageScanDataDao imageScanDataDao;

    /**
     * Every image accepted during the current scan, in the order found, filled concurrently by the
     * walker threads; cleared when a scan starts or stops.
     */
    private ConcurrentLinkedQueue<ImageInfo> imagesTemp = new ConcurrentLinkedQueue<>();
    /**
     * Pending scan requests, taken one at a time by the thread started in startFind.
     */
    private LinkedBlockingQueue<Runnable> findQueues = new LinkedBlockingQueue<>();
    /**
     * Static so the nested directory filter can read it; once true, the filters reject further
     * files and directories and notifyDataChanged stops publishing.
     */
    static AtomicBoolean searchStop = new AtomicBoolean(false);

    /**
     * Minimum size in bytes an image must exceed to be kept; defaults to 30 KiB, that is 30720
     * bytes, and is reloaded by loadConfig.
     */
    private AtomicLong filterSize = new AtomicLong(1024 * 30);
    /**
     * JPEG starts enabled and PNG disabled until loadConfig reads the application's settings.
     */
    private AtomicBoolean filterJpg = new AtomicBoolean(true);
    private AtomicBoolean filterPng = new AtomicBoolean(false);

    /**
     * A single thread, so at most one scan runs at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ImageScanDataDao(ImageRecoverApplication application) {
        this.application = application;
        // Gives the list a non-null value from the start; every later getValue().clear or addAll
        // relies on it.
        imageInfoData.setValue(new ArrayList<ImageInfo>());
        startFind();
    }

    private void startFind() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loops for the life of the instance and ends only when the thread is interrupted
                // while waiting.
                while (true) {
                    try {
                        Runnable find = findQueues.take();
                        if (find != null) {
                            Log.i("ScanDao", "find run");
                            find.run();
                        }
                        // Requests that piled up during a scan are dropped from the head until one
                        // remains, so several requests collapse into one rescan; with three
                        // queued, two are polled and the newest runs next.
                        while (findQueues.size() > 1) {
                            Log.i("ScanDao", "poll run");
                            findQueues.poll();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
        });
    }

    /**
     * Double-checked creation; only the application passed on the first call is kept.
     */
    public static ImageScanDataDao getInstance(ImageRecoverApplication application) {
        if (null == imageScanDataDao) {
            synchronized (ImageScanDataDao.class) {
                if (null == imageScanDataDao) {
                    imageScanDataDao = new ImageScanDataDao(application);
                }
            }
        }
        return imageScanDataDao;
    }

    public MutableLiveData<List<ImageInfo>> getImageInfoData() {
        return imageInfoData;
    }

    /**
     * Observers attached to the previous LiveData get no further updates after this swap.
     */
    public void setImageInfoData(MutableLiveData<List<ImageInfo>> imageInfoData) {
        this.imageInfoData = imageInfoData;
    }

    /**
     * Guards the published list, searchIndex and the resets of imagesTemp against the walker
     * threads and UI calls.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Positions at or past the end of the list are ignored; the lock is released on each branch,
     * and on the valid branch before posting.
     */
    public void selectImageInfo(boolean select, int position) {
        lock.lock();
        if (imageInfoData.getValue().size() > position) {
            ImageInfo imageInfo = imageInfoData.getValue().get(position);
            imageInfo.setSelect(select);
            lock.unlock();
            imageInfoData.postValue(imageInfoData.getValue());
            imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.CHECK));
        } else {
            lock.unlock();
        }
    }

    /**
     * Reads the filter settings before queueing, so the scan uses the current size and format
     * choices.
     */
    public void loadImageInfos() {
        loadConfig();
        imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.START_SCAN));
        findFile();
    }

    public MutableLiveData<ImageScan> getImageScanData() {
        return imageScanData;
    }

    /**
     * Queues a scan instead of running it; the caller returns at once, and the worker thread from
     * startFind executes it.
     */
    public void findFile() {
        try {
            findQueues.put(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "StartRecover......");
                        // isLoading reports true from here until the finally block.
                        findFile.set(true);
                        lock.lock();
                        // Zeroing searchIndex together with clearing both collections keeps
                        // notifyDataChanged's sublist start within range.
                        searchIndex.set(0);
                        imagesTemp.clear();
                        imageInfoData.getValue().clear();
                        lock.unlock();
                        imageInfoData.postValue(imageInfoData.getValue());
                        imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.SCANNING));
                        Process process = Runtime.getRuntime().exec("mount");
                        InputStream inputstream = process.getInputStream();
                        Thread.sleep(250);
                        InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
                        BufferedReader bufferedreader = new BufferedReader(
                                inputstreamreader);
                        String line;
                        ArrayList<String> mountLines = new ArrayList<>();
                        ArrayList<String> supportDevices = new ArrayList<>();
                        ArrayList<String> supportMountPoints = new ArrayList<>();
                        while ((line = bufferedreader.readLine()) != null) {
                            Log.i(TAG, line);
                            mountLines.add(line);
                        }
                        bufferedreader.close();
                        inputstreamreader.close();
                        inputstream.close();
                        for (String info : mountLines) {
                            // Example: "/dev/block/sda1 on /mnt/usb type vfat (rw)" splits into
                            // device, "on", mount point, "type" and "vfat"; the length check
                            // guards index 4.
                            String[] allInfo = info.split("\\s+");
                            if (allInfo != null && allInfo.length >= 3
                                    && allInfo.length > 4 && allInfo[1].equals("on")
                                    && allInfo[3].equals("type") && isSupport(allInfo[4])) {
                                String dev = allInfo[0];
                                String mountPoint = allInfo[2];
                                supportDevices.add(dev);
                                supportMountPoints.add(mountPoint);
                            }
                        }
                        // Blocks this thread until both walk passes over the volume roots end.
                        bianliSupportFileDirs(getStoragePaths(application.getApplicationContext()), imagesTemp);
                        // searchStop is still true here only if stopLoad ran after the walk began,
                        // so the final state tells observers whether the scan was cancelled.
                        imageScanData.postValue(new ImageScan().setImageScanState(searchStop.get() ? ImageScan.ImageScanState.CANCEL : ImageScan.ImageScanState.END_SCAN));
                        Log.i(TAG, "StopRecover......" + imageInfoData.getValue().size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        findFile.set(false);
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every entry's selection and posts the same list with a CHANGE state.
     */
    public void allUnselect() {
        List<ImageInfo> imageInfos = imageInfoData.getValue();
        // Under the lock, as the walker threads append to and sort the same list.
        lock.lock();
        for (ImageInfo imageInfo : imageInfos) {
            imageInfo.setSelect(false);
        }
        lock.unlock();
        imageInfoData.postValue(imageInfos);
        imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.CHANGE));
    }

    /**
     * Selects every entry and posts the same list with a CHANGE state.
     */
    public void allSelect() {
        List<ImageInfo> imageInfos = imageInfoData.getValue();
        // Under the lock, as the walker threads append to and sort the same list.
        lock.lock();
        for (ImageInfo imageInfo : imageInfos) {
            imageInfo.setSelect(true);
        }
        lock.unlock();
        imageInfoData.postValue(imageInfos);
        imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.CHANGE));
    }

    public void onDestroy() {
        stopLoad();
    }

    /**
     * Setting searchStop makes the filters reject remaining entries and blocks publishing; walker
     * threads are not interrupted, so files already being processed still finish.
     */
    public void stopLoad() {
        lock.lock();
        imagesTemp.clear();
        searchStop.set(true);
        searchIndex.set(0);
        imageInfoData.getValue().clear();
        lock.unlock();
        imageInfoData.postValue(imageInfoData.getValue());
        imageScanData.postValue(new ImageScan().setImageScanState(ImageScan.ImageScanState.CHANGE));
    }

    public void loadConfig() {
        // Example: a setting of 50 gives 51200 bytes; zero or a negative value falls back to 30
        // KiB and writes 30 back to the settings.
        filterSize.set(ImageRecoverApplication.filterLen() * 1024);
        if (filterSize.get() <= 0) {
            filterSize.set(1024 * 30);
            ImageRecoverApplication.setFilterLen(30);
        }
        filterJpg.set(ImageRecoverApplication.filterJpg());
        filterPng.set(ImageRecoverApplication.filterPng());
    }

    /**
     * True while a queued scan's runnable is executing.
     */
    private AtomicBoolean findFile = new AtomicBoolean(false);

    public boolean isLoading() {
        return findFile.get();
    }

    public void clearData() {
    }

    /**
     * Non-null only while a walk pass is running.
     */
    private ExecutorService findExecutor = null;

    /**
     * Walks every storage root twice, with cache true and then false. In each pass, each
     * subdirectory of a root becomes an ImageRunnable on a pool of twice the processor count,
     * while files directly in the root are handled on the calling thread. After each pass it waits
     * for the pool to finish and publishes the remaining results.
     */
    private void bianliSupportFileDirs(List<String> supportFileDirs, ConcurrentLinkedQueue<ImageInfo> imagesTemp) {
        // A pool left from an earlier walk is stopped and awaited first; searchStop is raised
        // meanwhile so that pool's filters stop accepting entries.
        if (findExecutor != null) {
            searchStop.set(true);
            findExecutor.shutdownNow();
            try {
                findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            findExecutor = null;
        }
        // Cleared here, so a stop raised before this point does not carry into the new walk.
        searchStop.set(false);
        findExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
        for (int i = 0; i < supportFileDirs.size(); i++) {
            File file = new File(supportFileDirs.get(i));
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            // Selects cache handling: thumbnail and image-cache files scanned for embedded JPEG
            // data.
            boolean cache = true;
            for (File f : files) {
                if (f.isDirectory()) {
                    findExecutor.execute(new ImageRunnable(f, cache));
                } else if (f.isFile()) {
                    ImageFileInfo fileInfo = imageFileInfo(f, cache);
                    if (fileInfo.isImage()) {
                        calculateImage(f, imagesTemp, cache, fileInfo);
                    }
                }
            }
        }
        // shutdown still lets the queued directory tasks run; awaitTermination blocks this thread
        // until all of them end.
        findExecutor.shutdown();
        try {
            findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        findExecutor = null;
        // Publishes what the cache pass left below the 20-entry batch size.
        notifyDataChanged(false);
        findExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
        for (int i = 0; i < supportFileDirs.size(); i++) {
            File file = new File(supportFileDirs.get(i));
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            // Second pass: ordinary image files, matched by extension or content type.
            boolean cache = false;
            for (File f : files) {
                if (f.isDirectory()) {
                    findExecutor.execute(new ImageRunnable(f, cache));
                } else if (f.isFile()) {
                    ImageFileInfo fileInfo = imageFileInfo(f, cache);
                    if (fileInfo.isImage()) {
                        calculateImage(f, imagesTemp, cache, fileInfo);
                    }
                }
            }
        }
        findExecutor.shutdown();
        try {
            findExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        findExecutor = null;
        notifyDataChanged(true);
    }

    private void notifyDataChanged() {
        notifyDataChanged(false);
    }

    /**
     * Appends the entries added to imagesTemp since the last publish, sorts the whole list by
     * ImageInfo's natural order and posts it. searchIndex counts entries already copied, and the
     * queue keeps insertion order, so the snapshot's sublist from searchIndex holds only new
     * entries. Example: searchIndex 20 with 35 queued appends 15 and sets searchIndex to 35.
     */
    private void notifyDataChanged(boolean end) {
        if (searchIndex.get() < imagesTemp.size() && !searchStop.get()) {
            lock.lock();
            // The queue is copied into a list because it cannot be indexed; entries added after
            // this copy wait for the next call.
            ArrayList<ImageInfo> imageInfoArrayList = new ArrayList<>(imagesTemp.size());
            imageInfoArrayList.addAll(imagesTemp);
            imageInfoData.getValue().addAll(imageInfoArrayList.subList(searchIndex.get(), imageInfoArrayList.size()));
            searchIndex.set(imageInfoArrayList.size());
            if (null != imageInfoData.getValue()) {
                Collections.sort(imageInfoData.getValue());
                lock.unlock();
                imageInfoData.postValue(imageInfoData.getValue());
            } else {
                lock.unlock();
            }
        }
    }


    /**
     * Turns an accepted file into ImageInfo entries in imagesTemp. A cache file may yield several
     * entries, one per embedded image that Image finds, while an ordinary file yields one. An
     * entry is kept only with positive width and height and a size above filterSize.
     */
    private void calculateImage(File f, ConcurrentLinkedQueue<ImageInfo> imagesTemp, boolean cache, ImageFileInfo fileInfo) {
        if (cache) {
            Image image = new Image();
            image.read(f.getAbsolutePath());
            if (image.isImage()) {
                long size = image.size();
                for (int i = 0; i < size; i++) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setImgPath(f.getAbsolutePath());
                    // Head and tail are byte offsets of the embedded image inside the cache file.
                    imageInfo.setHeadIndex(image.headIndex(i));
                    imageInfo.setTailIndex(image.tailIndex(i));
                    imageInfo.setImageType(ImageType.IMAGECACHE);
                    // Example: head 100 and tail 1097 give a size of 999 bytes.
                    imageInfo.setImgSize(imageInfo.getTailIndex() - imageInfo.getHeadIndex() + 2);
                    imageInfo.setImgSizeStr(FileUtil.GetFileSize(imageInfo.getImgSize()));
                    imageInfo.setImageSuffix(ImageSuffix.JPEG);
                    try {
                        // 读取缓存中这段图片数据以获取宽高
                        int len = (int) imageInfo.getImgSize();
                        byte[] data = new byte[len];
                        RandomAccessFile accessFile = new RandomAccessFile(imageInfo.getImgPath(), "r");
                        accessFile.seek(imageInfo.getHeadIndex());
                        accessFile.readFully(data, 0, len);
                        accessFile.close();
                        int[] whs = ImageUtil.getImageWidthHeight(data);
                        imageInfo.setImgWidth(whs[0]);
                        imageInfo.setImgHeight(whs[1]);
                    } catch (IOException e) {
                        // If the read fails, the width and height are not set from the data, and
                        // the check below decides on whatever the entry already holds.
                        e.printStackTrace();
                    }
                    if (imageInfo.getImgWidth() > 0 && imageInfo.getImgHeight() > 0 && imageInfo.getImgSize() > filterSize.get()) {
                        imagesTemp.add(imageInfo);
                        // Concurrent adds from other threads can step over a multiple of 20; the
                        // publish at the end of each directory task and pass picks those entries
                        // up.
                        if (imagesTemp.size() % 20 == 0) {
                            notifyDataChanged();
                        }
                    }
                }
            }
            // Released whether or not the file held any images.
            image.release();
        } else {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImgPath(f.getAbsolutePath());
            imageInfo.setImageType(ImageType.IMAGE);
            // The whole file length is the size compared against filterSize below.
            imageInfo.setImgSize(f.length());
            imageInfo.setImgSizeStr(FileUtil.GetFileSize(f.length()));
            imageInfo.setImageSuffix(fileInfo.getImageSuffix());

            int[] whs = ImageUtil.getImageWidthHeight(imageInfo.getImgPath());
            imageInfo.setImgWidth(whs[0]);
            imageInfo.setImgHeight(whs[1]);
            if (imageInfo.getImgWidth() > 0 && imageInfo.getImgHeight() > 0 && imageInfo.getImgSize() > filterSize.get()) {
                imagesTemp.add(imageInfo);
                if (imagesTemp.size() % 20 == 0) {
                    notifyDataChanged();
                }
            }
        }
    }

    /**
     * Decides whether a path is scanned in the current pass. Any path containing "sdimagerecover"
     * in any case is rejected. In cache mode, a path counts only if it mentions thumb or imgcache,
     * is not matched by image, and JPEG is enabled. Otherwise the extension decides: GIF and WebP
     * are never accepted, and files without a known extension are typed by ImageUtil.imageSuffix.
     */
    private ImageFileInfo imageFileInfo(File f, boolean cache) {
        ImageFileInfo imageFileInfo = new ImageFileInfo();
        boolean image = false;
        String path = f.getAbsolutePath();
        String fPath = path.toLowerCase();
        if (fPath.contains("SDImageRecover".toLowerCase())) {
            imageFileInfo.setImageSuffix(ImageSuffix.UNKNOWN);
            imageFileInfo.setImage(false);
            return imageFileInfo;
        }
        if (cache) {
            if ((fPath.contains("thumb") || fPath.contains("imgcache")) && !image(f)) {
                imageFileInfo.setImageSuffix(ImageSuffix.JPEG);
                image = filterJpg.get();
            }
        } else {
            if (fPath.endsWith(".jpg") || fPath.endsWith(".jpeg")) {
                imageFileInfo.setImageSuffix(ImageSuffix.JPEG);
                image = filterJpg.get();
            } else if (fPath.endsWith(".png")) {
                imageFileInfo.setImageSuffix(ImageSuffix.PNG);
                image = filterPng.get();
            } else if (fPath.endsWith(".gif")) {
                imageFileInfo.setImageSuffix(ImageSuffix.GIF);
                image = false;
            } else if (fPath.endsWith(".webp")) {
                imageFileInfo.setImageSuffix(ImageSuffix.WEBP);
                image = false;
            } else {
                // Example: a file named IMG_0001 with no extension is accepted if its content is
                // identified as JPEG and JPEG is enabled.
                ImageSuffix imageSuffix = ImageUtil.imageSuffix(path);
                image = filterJpg.get() && imageSuffix == ImageSuffix.JPEG;
                if (!image) {
                    image = filterPng.get() && imageSuffix == ImageSuffix.PNG;
                }
                imageFileInfo.setImageSuffix(imageSuffix);
            }
        }
        imageFileInfo.setImage(image);
        return imageFileInfo;
    }

    /**
     * Checks the extension first and then ImageUtil.imageSuffix on the path, accepting only
     * enabled formats. It separates ordinary pictures from cache blobs in cache mode and drives
     * ImageFilter in the second pass.
     */
    private boolean image(File f) {
        boolean image = false;
        String path = f.getAbsolutePath();
        String fPath = path.toLowerCase();
        image = filterJpg.get() && (fPath.endsWith(".jpg") || fPath.endsWith(".jpeg"));
        if (filterPng.get() && !image) {
            image = fPath.endsWith(".png");
        }
        if (!image) {
            ImageSuffix imageSuffix = ImageUtil.imageSuffix(path);
            if (filterJpg.get() && imageSuffix == ImageSuffix.JPEG) {
                image = true;
            }
            if (filterPng.get() && imageSuffix == ImageSuffix.PNG) {
                image = true;
            }
        }
        return image;
    }

    /**
     * 筛选掉一些不支持的文件系统类型
     */
    private boolean isSupport(String info) {
        info = info.toLowerCase(Locale.ROOT);
        // These are substring tests, so names such as "vfat", "exfat" and "ext4" all match.
        return info.contains("fat")
                || info.contains("ext")
                || info.contains("ntfs")
                || info.contains("btrfs")
                || info.contains("yaffs")
                || info.contains("fuseblk")
                || info.contains("usbfs")
                || info.contains("iso9660")
                || info.contains("f2fs")
                || info.contains("hfs");
    }


    /**
     * Directory filter for FileUtils.listFiles; once searchStop is set it rejects directories, so
     * the recursion descends no further.
     */
    private static final class MyDirectoryFileFilter
            extends AbstractFileFilter
            implements Serializable {
        /**
         * DIRECTORY and INSTANCE refer to the same object.
         */
        public static final IOFileFilter DIRECTORY = new MyDirectoryFileFilter();

        public static final IOFileFilter INSTANCE = DIRECTORY;
        private static final long serialVersionUID = -991394813941491234L;

        protected MyDirectoryFileFilter() {
        }

        @Override
        public boolean accept(File file) {
            return !searchStop.get() && file.isDirectory();
        }
    }


    /**
     * Walks one top-level directory recursively, in the given mode, on a pool thread.
     */
    private class ImageRunnable implements Runnable {
        private final File file;
        private final boolean cache;

        private ImageRunnable(File file, boolean cache) {
            this.file = file;
            this.cache = cache;
        }

        @Override
        public void run() {
            IOFileFilter cacheFilter = new CacheFilter();
            IOFileFilter imageFilter = new ImageFilter();
            // listFiles collects the full matching set before the loop starts; a stop during
            // collection shortens that set through the filters.
            Collection<File> findfiles = FileUtils.listFiles(file, !cache ? imageFilter : cacheFilter, MyDirectoryFileFilter.INSTANCE);
            for (File findfile : findfiles) {
                ImageFileInfo fileInfo = imageFileInfo(findfile, cache);
                if (fileInfo.isImage()) {
                    calculateImage(findfile, imagesTemp, cache, fileInfo);
                }
            }
            // Publishes what this directory added that did not land on a batch boundary.
            notifyDataChanged();
        }
    }

    /**
     * Number of imagesTemp entries already copied into the published list.
     */
    AtomicInteger searchIndex = new AtomicInteger();


    /**
     * Second-pass file filter: regular files larger than filterSize whose format is enabled.
     */
    class ImageFilter implements IOFileFilter {

        @Override
        public boolean accept(File file) {
            return !searchStop.get() && file.isFile() && file.length() > filterSize.get() && image(file);
        }

        @Override
        public boolean accept(File dir, String name) {
            // Rejects names containing "sdimagerecover" or "tencent" in any case, and anything
            // once searchStop is set.
            return !searchStop.get() && !name.toLowerCase().contains("SDImageRecover".toLowerCase())
                    && !name.toLowerCase().contains("tencent");
        }
    }

    /**
     * First-pass filter: files whose path mentions thumb or imgcache and that image does not
     * match, leaving ordinary pictures to the second pass.
     */
    class CacheFilter implements IOFileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String fPath = file.getAbsolutePath();
                fPath = fPath.toLowerCase();
                return (fPath.contains("thumb") || fPath.contains("imgcache")) && !image(file) && !searchStop.get();
            }
            return false;
        }

        @Override
        public boolean accept(File dir, String name) {
            return !searchStop.get() && !name.toLowerCase().contains("SDImageRecover".toLowerCase())
                    && !name.toLowerCase().contains("tencent");
        }
    }


    /**
     * Lists storage volume roots by calling StorageManager's getVolumePaths through reflection.
     */
    public static ArrayList<String> getStoragePaths(Context mContext) {
        final ArrayList<String> storages = new ArrayList<>();
        StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            // use reflection
            Method method = sm.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) method.invoke(sm);

            if (paths != null && paths.length > 0) {
                storages.addAll(Arrays.asList(paths));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when the reflective call throws, since the exception leaves the list empty;
        // the primary external storage directory then serves as the only root.
        if (storages.size() == 0)
            if (Environment.getExternalStorageDirectory() != null) {
                storages.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

        return storages;
    }

}
