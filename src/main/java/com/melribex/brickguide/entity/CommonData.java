package com.melribex.brickguide.entity;

/**
 * A row of the CommonData table: a local marker keyed by a data type and an item id, with an
 * optional text. The screens use it to remember likes (type 1 model, 2 product, 3 album, 4
 * album image).
 */
public class CommonData {
    int id;
    int dataType;
    int dataId;
    String dataText = "";

    /**
     * The row id the table assigned.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public String getDataText() {
        return dataText;
    }

    public void setDataText(String dataText) {
        this.dataText = dataText;
    }
}
