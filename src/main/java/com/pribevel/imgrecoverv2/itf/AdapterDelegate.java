package com.pribevel.imgrecoverv2.itf;

import android.support.v7.app.AppCompatActivity;

import com.pribevel.imgrecoverv2.entity.ImageInfo;

/**
 * The screen that hosts an ImageRecoverAdapter.
 */
public interface AdapterDelegate {
    AppCompatActivity activity();

    /**
     * The photo at position was selected or unselected in the grid.
     */
    void showSelectPhotoCount(ImageInfo imageInfo, int position);

    void onItemLongClick(ImageInfo imageInfo);
}
