package com.pribevel.imgrecoverv2.util;

/**
 * IMAGE is a whole image file, IMAGECACHE a JPEG stored inside a cache file. Recovered file names
 * carry the ordinal, so the order stays.
 */
public enum ImageType {
    IMAGE, IMAGECACHE
}
