/*
 * Backs the payment step by exposing the PayEntry LiveData taken from PayViewDao.getInstance and
 * forwarding recovery-payment requests to that DAO. A nested factory supplies the app's
 * Application subclass, since the constructor is private.
 */
package com.pribevel.imgrecoverv2.viewmodel;

import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.pribevel.imgrecoverv2.dao.PayViewDao;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.PayEntry;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;

import java.util.List;

public class PayViewModel extends AndroidViewModel {
    private final PayViewDao payViewDao;
    private final MutableLiveData<PayEntry> payEntryLiveData;

    /**
     * Private, so only PayViewModelFactory creates instances; the LiveData reference is read from
     * the DAO once here.
     */
    private PayViewModel(@NonNull ImageRecoverApplication application) {
        super(application);
        payViewDao = PayViewDao.getInstance(application);
        payEntryLiveData = payViewDao.getPayEntryLiveData();
    }



    /**
     * The activity and selected images pass straight to the DAO; nothing is returned, and this
     * ViewModel keeps no reference to the activity.
     */
    public void recoverPay(AppCompatActivity appCompatActivity,List<ImageInfo> imageInfoList) {
        payViewDao.recoverPay(appCompatActivity,imageInfoList);
    }

    public MutableLiveData<PayEntry> getPayEntryLiveData() {
        return payEntryLiveData;
    }

    public static class PayViewModelFactory extends ViewModelProvider.NewInstanceFactory{
        private ImageRecoverApplication application;

        public PayViewModelFactory(ImageRecoverApplication application) {
            this.application = application;
        }

        @Override
        @NonNull
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored and a PayViewModel is always returned through an unchecked
            // cast.
            return (T) new PayViewModel(application);
        }
    }
}
