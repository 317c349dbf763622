package com.pribevel.imgrecoverv2.util;

/**
 * An image format: its name as the grid and the preview show it, and the extension of a recovered
 * file.
 */
public enum ImageSuffix {
    JPEG(".jpg"), PNG(".png"), GIF(".gif"), WEBP(".webp"), UNKNOWN("");

    private final String fileSuffix;

    ImageSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getSuffix() {
        return name();
    }

    public String getFileSuffix() {
        return fileSuffix;
    }
}
