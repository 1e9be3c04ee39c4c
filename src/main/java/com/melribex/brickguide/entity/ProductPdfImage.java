package com.melribex.brickguide.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page image of a PDF: the id is the page number, with a thumbnail and a full-size URL.
 * Parcelable so the page list can be handed to the image viewer.
 */
public class ProductPdfImage implements Parcelable {
    int id;
    String smallUrl = "";
    String largeUrl = "";

    public ProductPdfImage() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ProductPdfImage(Parcel in) {
        id = in.readInt();
        smallUrl = in.readString();
        largeUrl = in.readString();
    }

    public static final Creator<ProductPdfImage> CREATOR = new Creator<ProductPdfImage>() {
        @Override
        public ProductPdfImage createFromParcel(Parcel in) {
            return new ProductPdfImage(in);
        }

        @Override
        public ProductPdfImage[] newArray(int size) {
            return new ProductPdfImage[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(smallUrl);
        dest.writeString(largeUrl);
    }
}
