/*
 * Holds an image record for a model: an ORMLite row in table ModelImage, filled from JSON by
 * fastjson (model_id, small_url, large_url), and passed between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must keep the same field order. equals and
 * hashCode compare the same five fields.
 */
package com.melribex.brickguide.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ModelImage")
public class ModelImage implements Parcelable {
    /**
     * The primary key comes with the data itself (id = true) rather than being generated by the
     * database.
     */
    @DatabaseField(id = true)
    public Integer id;
    @JSONField(name = "model_id")
    @DatabaseField
    public int modelId;
    @JSONField(name = "small_url")
    @DatabaseField
    public String smallUrl = "";
    @JSONField(name = "large_url")
    @DatabaseField
    public String largeUrl = "";
    @DatabaseField
    public long timestamp;
    @DatabaseField
    public int width;
    @DatabaseField
    public int height;

    public ModelImage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, modelId, smallUrl,
     * largeUrl, timestamp, width, height. Reordering either side misreads every field after the
     * change.
     */
    public ModelImage(Parcel in) {
        id = in.readInt();
        modelId = in.readInt();
        smallUrl = in.readString();
        largeUrl = in.readString();
        timestamp = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<ModelImage> CREATOR = new Creator<ModelImage>() {
        @Override
        public ModelImage createFromParcel(Parcel in) {
            return new ModelImage(in);
        }

        @Override
        public ModelImage[] newArray(int size) {
            return new ModelImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(modelId);
        dest.writeString(smallUrl);
        dest.writeString(largeUrl);
        dest.writeLong(timestamp);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Ignores id and timestamp, so two images with the same model, URLs and size compare equal
     * even when their ids differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelImage that = (ModelImage) o;

        if (modelId != that.modelId) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (!smallUrl.equals(that.smallUrl)) return false;
        return largeUrl.equals(that.largeUrl);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal images hash
        // alike.
        int result = modelId;
        result = 31 * result + smallUrl.hashCode();
        result = 31 * result + largeUrl.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
