/*
 * Backs the image-scan screen by handing out the LiveData objects obtained from
 * ImageScanDataDao.getInstance and forwarding each action (loading, stopping, selection, config,
 * clearing, teardown) to that DAO. The ViewModel holds no scan state of its own, so everything
 * observers see is whatever the DAO posts into those LiveData objects. The nested factory is the
 * only way to build an instance, because the constructor is private and needs the app's own
 * Application subclass.
 */
package com.pribevel.imgrecoverv2.viewmodel;

import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.pribevel.imgrecoverv2.dao.ImageScanDataDao;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.ImageScan;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

import java.util.List;

public class ImageScanViewModel extends AndroidViewModel {
    private final MutableLiveData<List<ImageInfo>> imageInfoData;
    private final MutableLiveData<ImageScan> imageScanData;
    private ImageScanDataDao imageScanDataDao;

    /**
     * Private, so instances come only from ImageInfoFactory; both LiveData references are read
     * from the DAO once here and never replaced.
     */
    private ImageScanViewModel(@NonNull ImageRecoverApplication application) {
        super(application);
        imageScanDataDao = ImageScanDataDao.getInstance(application);
        imageInfoData = imageScanDataDao.getImageInfoData();
        this.imageScanData = imageScanDataDao.getImageScanData();
    }

    public MutableLiveData<List<ImageInfo>> getImageInfoData() {
        return imageInfoData;
    }

    public MutableLiveData<ImageScan> getImageScanData() {
        return imageScanData;
    }


    /**
     * Loading, its progress and its results are run by the DAO; the ViewModel only passes the
     * request on.
     */
    public void loadImageInfos() {
        imageScanDataDao.loadImageInfos();
    }


    public void stopLoad() {
        imageScanDataDao.stopLoad();
    }


    /**
     * The flag and index go to the DAO unchanged; any range check on index is up to the DAO.
     */
    public void selectImageInfo(boolean isSelect, int index) {
        imageScanDataDao.selectImageInfo(isSelect, index);
    }

    public void allUnselect() {
        imageScanDataDao.allUnselect();
    }

    public void allSelect() {
        imageScanDataDao.allSelect();

    }

    /**
     * This is an ordinary method, not the framework's onCleared, so the DAO teardown runs only
     * when a caller invokes it.
     */
    public void onDestroy() {
        imageScanDataDao.onDestroy();
    }

    public void loadConfig() {
        imageScanDataDao.loadConfig();
    }

    /**
     * Asks the DAO on every call rather than caching, so it reflects the current load state.
     */
    public boolean isLoading() {
        return imageScanDataDao.isLoading();
    }

    public void clearData() {
        imageScanDataDao.clearData();
    }


    public static class ImageInfoFactory extends ViewModelProvider.NewInstanceFactory {
        private ImageRecoverApplication application;

        public ImageInfoFactory(ImageRecoverApplication application) {
            this.application = application;
        }

        /**
         * modelClass is ignored and an ImageScanViewModel is always built; the cast is unchecked,
         * so a request for another class fails only where the result is used.
         */
        @Override
        @NonNull
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new ImageScanViewModel(application);
        }
    }


}
