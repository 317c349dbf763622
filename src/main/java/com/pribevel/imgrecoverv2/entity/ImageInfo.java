/*
 * Moves one found photo between screens as a Parcelable. writeToParcel and the Parcel constructor
 * must list the fields in the same order, and both enums travel as ordinals. equals and hashCode
 * use only the path and the two byte offsets. compareTo orders by byte count.
 */
package com.pribevel.imgrecoverv2.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribevel.imgrecoverv2.util.ImageSuffix;
import com.pribevel.imgrecoverv2.util.ImageType;

/**
 * One photo found by the scan: a whole image file (IMAGE) or a JPEG stored inside a cache file
 * between headIndex and tailIndex (IMAGECACHE). The same photo is equal whatever its selection.
 */
public class ImageInfo implements Parcelable, Comparable<ImageInfo> {
    private String imgPath;
    /**
     * Byte offset where the stored JPEG starts. ImageCache reads from here through tailIndex + 1,
     * so headIndex 100 and tailIndex 5000 give 4902 bytes.
     */
    private long headIndex;
    private long tailIndex;
    private ImageType imageType;
    /**
     * Byte count. compareTo sorts on it, and YiHuifuActivity fills it from the file length.
     */
    private long imgSize;
    /**
     * The size already formatted for display, as YiHuifuActivity makes it with
     * FileUtil.GetFileSize.
     */
    private String imgSizeStr;
    private ImageSuffix imageSuffix;
    private int imgWidth;
    private int imgHeight;
    private boolean select;
    /**
     * YiHuifuActivity sets this true for every file it lists.
     */
    private boolean price;
    private int position;

    public ImageInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a change on one side must be
     * mirrored on the other, or every later field reads shifted.
     */
    protected ImageInfo(Parcel in) {
        imgPath = in.readString();
        headIndex = in.readLong();
        tailIndex = in.readLong();
        // The stored ordinal indexes values(); an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        imageType = ImageType.values()[in.readInt()];
        imgSize = in.readLong();
        imgSizeStr = in.readString();
        imageSuffix = ImageSuffix.values()[in.readInt()];
        imgWidth = in.readInt();
        imgHeight = in.readInt();
        select = in.readByte() != 0;
        price = in.readByte() != 0;
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgPath);
        dest.writeLong(headIndex);
        dest.writeLong(tailIndex);
        // Both enums must be set before parcelling; a null imageType or imageSuffix throws
        // NullPointerException at its ordinal() call.
        dest.writeInt(imageType.ordinal());
        dest.writeLong(imgSize);
        dest.writeString(imgSizeStr);
        dest.writeInt(imageSuffix.ordinal());
        dest.writeInt(imgWidth);
        dest.writeInt(imgHeight);
        // Each boolean goes as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (select ? 1 : 0));
        dest.writeByte((byte) (price ? 1 : 0));
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    /**
     * Larger photos (more bytes) come first.
     */
    @Override
    public int compareTo(ImageInfo o) {
        // The arguments are swapped so the order is descending: with sizes 500 and 2000, the 500
        // one compares as greater, so 2000 sorts first.
        return Long.compare(o.imgSize, imgSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageInfo)) return false;
        ImageInfo other = (ImageInfo) o;
        // Two JPEGs inside the same cache file share a path but differ by their offsets, so they
        // stay distinct.
        return headIndex == other.headIndex && tailIndex == other.tailIndex
                && (imgPath == null ? other.imgPath == null : imgPath.equals(other.imgPath));
    }

    @Override
    public int hashCode() {
        int result = imgPath != null ? imgPath.hashCode() : 0;
        // Folds each long's high and low halves into an int, as Long.hashCode does, so objects
        // that are equal also hash equally.
        result = 31 * result + (int) (headIndex ^ (headIndex >>> 32));
        return 31 * result + (int) (tailIndex ^ (tailIndex >>> 32));
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public long getHeadIndex() {
        return headIndex;
    }

    public void setHeadIndex(long headIndex) {
        this.headIndex = headIndex;
    }

    public long getTailIndex() {
        return tailIndex;
    }

    public void setTailIndex(long tailIndex) {
        this.tailIndex = tailIndex;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public long getImgSize() {
        return imgSize;
    }

    public void setImgSize(long imgSize) {
        this.imgSize = imgSize;
    }

    public String getImgSizeStr() {
        return imgSizeStr;
    }

    public void setImgSizeStr(String imgSizeStr) {
        this.imgSizeStr = imgSizeStr;
    }

    public ImageSuffix getImageSuffix() {
        return imageSuffix;
    }

    public void setImageSuffix(ImageSuffix imageSuffix) {
        this.imageSuffix = imageSuffix;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isPrice() {
        return price;
    }

    public void setPrice(boolean price) {
        this.price = price;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
