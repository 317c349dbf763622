package com.pribevel.imgrecoverv2.entity;

import com.pribevel.imgrecoverv2.util.ImageSuffix;

/**
 * What the scan makes of a file before reading it: its image type and whether it is wanted.
 */
public class ImageFileInfo {
    private ImageSuffix imageSuffix;
    private boolean image;

    public ImageSuffix getImageSuffix() {
        return imageSuffix;
    }

    public void setImageSuffix(ImageSuffix imageSuffix) {
        this.imageSuffix = imageSuffix;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }
}
