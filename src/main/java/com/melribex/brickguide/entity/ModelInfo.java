/*
 * Holds flat metadata for a model, mapped to and from JSON by fastjson. Annotated fields take the
 * server key names (pieces, bgm_file_size, point_price and so on), and the rest use their Java
 * names. The display name is held in an LString. The raw field is left out of serialization and
 * instead appears as the name_en_us, name_zh_cn and name_zh_tw properties, whose accessors each
 * read and write one language. The constructor gives every field a default so the getters work
 * before any load.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class ModelInfo {
    /**
     * Possible values for level; the constructor starts at LEVEL_BEGINNER.
     */
    public static final int LEVEL_BEGINNER = 1;
    public static final int LEVEL_PRO = 2;
    public static final int LEVEL_MOC = 3;

    @JSONField(name="model_id")
    public int modelId;

    /**
     * Left out of fastjson output; the per-language name properties at the end of the class carry
     * it instead.
     */
    @JSONField(serialize = false)
    public LString name;
    public String author;
    public int version;
    public String description;
    public int level;

    public String category;
    public String filename;
    @JSONField(name="release_date")
    public String releaseDate;

    @JSONField(name="pieces")
    public int brickQuantity;
    @JSONField(name="bgm_file_size")
    public long fileSize;
    @JSONField(name="bgm_file_md5")
    public String fileMd5;
    /**
     * Has no annotation, so fastjson uses the key fileMd5Local, separate from the server's
     * bgm_file_md5 held in fileMd5.
     */
    public String fileMd5Local;

    @JSONField(name="bgm_timestamp")
    public long timestamp;
    @JSONField(name="point_price")
    public int pointPrice;
    @JSONField(name="image_count")
    public int imageCount;

    /**
     * version defaults to 1 and the plain string fields to "" rather than null, so their getters
     * return non-null values on a fresh instance.
     */
    public ModelInfo() {
        modelId = 0;
        name = new LString("");
        author = "";
        version = 1;
        level = LEVEL_BEGINNER;
        category = "";
        filename = "";
        releaseDate = "";
        brickQuantity = 0;
        fileSize = 0;
        fileMd5 = "";
        fileMd5Local = "";
        timestamp = 0;
        pointPrice = 0;
        imageCount = 0;
    }

    public String getName() {
        return name.getValue();
    }

    public String getName(String language) {
        return name.getValue(language);
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getFilename() {
        return filename;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setName(String name) {
        // Writes into the existing LString rather than replacing it, so a reference obtained from
        // getNameL sees the change.
        this.name.setValue(name);
    }

    public LString getNameL() {
        return name;
    }

    public void setName(String value, String language) {
        name.setValue(value, language);
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }


    public int getBrickQuantity() {
        return brickQuantity;
    }

    public void setBrickQuantity(int brickQuantity) {
        this.brickQuantity = brickQuantity;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFileMd5Local() { return fileMd5Local; }

    public void setFileMd5Local(String fileMd5Local) { this.fileMd5Local = fileMd5Local; }

    @Override
    public String toString() {
        return "ModelInfo{" +
                "modelId=" + modelId +
                ", name=" + name +
                ", author='" + author + '\'' +
                ", version=" + version +
                ", level=" + level +
                ", category='" + category + '\'' +
                ", filename='" + filename + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", brickQuantity=" + brickQuantity +
                ", fileSize=" + fileSize +
                ", fileMd5='" + fileMd5 + '\'' +
                ", fileMd5Local='" + fileMd5Local + '\'' +
                ", timestamp=" + timestamp +
                ", pointPrice=" + pointPrice +
                '}';
    }

    /**
     * Together with its setter, this makes fastjson emit and accept name_en_us as an ordinary
     * property backed by the en-US entry of name. The zh-CN and zh-TW pairs below work the same
     * way.
     */
    @JSONField(name = "name_en_us")
    public String getName_en_us() {
        return name.getValue("en-US");
    }

    @JSONField(name = "name_en_us")
    public void setName_en_us(String value) {
        name.setValue(value, "en-US");
    }

    @JSONField(name = "name_zh_cn")
    public String getName_zh_cn() {
        return name.getValue("zh-CN");
    }

    @JSONField(name = "name_zh_cn")
    public void setName_zh_cn(String value) {
        name.setValue(value, "zh-CN");
    }

    @JSONField(name = "name_zh_tw")
    public String getName_zh_tw() {
        return name.getValue("zh-TW");
    }

    @JSONField(name = "name_zh_tw")
    public void setName_zh_tw(String value) {
        name.setValue(value, "zh-TW");
    }
}
