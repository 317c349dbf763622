/*
 * Carries one scan state per event. setImageScanState returns the object, so an event can be built
 * and posted in one expression.
 */
package com.pribevel.imgrecoverv2.entity;

/**
 * A scan event posted by ImageScanDataDao.
 */
public class ImageScan {
    public enum ImageScanState {
        START_SCAN, SCANNING, END_SCAN, CANCEL, CHANGE, CHECK
    }

    private ImageScanState imageScanState;

    public ImageScanState getImageScanState() {
        return imageScanState;
    }

    public ImageScan setImageScanState(ImageScanState imageScanState) {
        this.imageScanState = imageScanState;
        return this;
    }
}
