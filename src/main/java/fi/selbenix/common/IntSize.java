/*
 * Holds a mutable whole-number width and height that can travel through an Android Parcel, and
 * offers a static helper that shrinks a size to fit inside a bound while keeping its aspect ratio.
 * The helper writes into an IntSize the caller supplies rather than allocating one.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable {

    /**
     * Clamps width first, then height, each time scaling the other side by the same ratio and
     * truncating toward zero; the product is formed in int arithmetic before the float division.
     * Example: 400x300 into 200x200 gives height 300*200/400 = 150, so 200x150; 100x400 gives
     * width 100*200/400 = 50, so 50x200. Sizes already within bounds pass through unchanged.
     */
    public static void scaleSizeToMaxSize(IntSize size, IntSize maxSize, IntSize result) {
        int width = size.width;
        int height = size.height;

        if(width > maxSize.width) {
            height = (int) ((float) (height * maxSize.width) / width);
            width = maxSize.width;
        }

        if(height > maxSize.height) {
            width = (int) ((float) (width * maxSize.height) / height);
            height = maxSize.height;
        }

        // The inputs were copied to locals first, so result may be the same object as size.
        result.setSize(width, height);
    }

    public int width;

    public int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public IntSize copy() {
        return new IntSize(width, height);
    }

    public boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    @Override
    public String toString() {
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    // Parcelable

    public IntSize(Parcel in) {
        // Reads in the same order writeToParcel writes: width, then height.
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
        @Override
        public IntSize createFromParcel(Parcel in) {
            return new IntSize(in);
        }

        @Override
        public IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntSize intSize = (IntSize) o;

        if (width != intSize.width) return false;
        return height == intSize.height;
    }

    @Override
    public int hashCode() {
        return width * 100_000 + height;
    }
}
