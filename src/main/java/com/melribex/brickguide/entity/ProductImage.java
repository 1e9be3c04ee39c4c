package com.melribex.brickguide.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One picture of a set, as the image query returns it (keys small_url, large_url, timestamp).
 * Parcelable so the list can be handed to the image viewer.
 */
public class ProductImage implements Parcelable {
    @JSONField(name = "small_url")
    public String smallUrl = "";
    @JSONField(name = "large_url")
    public String largeUrl = "";
    public long timestamp;

    public ProductImage() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ProductImage(Parcel in) {
        smallUrl = in.readString();
        largeUrl = in.readString();
        timestamp = in.readLong();
    }

    public static final Creator<ProductImage> CREATOR = new Creator<ProductImage>() {
        @Override
        public ProductImage createFromParcel(Parcel in) {
            return new ProductImage(in);
        }

        @Override
        public ProductImage[] newArray(int size) {
            return new ProductImage[size];
        }
    };

    public String getSmallUrl() {
        return smallUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(smallUrl);
        dest.writeString(largeUrl);
        dest.writeLong(timestamp);
    }

    @Override
    public String toString() {
        return "ProductImage{" +
                "smallUrl='" + smallUrl + '\'' +
                ", largeUrl='" + largeUrl + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
