/*
 * Holds a link from a set number to a model id, with a sync timestamp, and converts it to and from
 * an org.json JSONObject under the keys set_number, model_id and timestamp. Neither JSON method
 * writes or reads PublishTimestamp, so that value lives only in memory and in toString.
 */
package com.melribex.brickguide.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductModel {

    // 同步时间戳
    public long    timestamp;

    // 服务器端发布数据时候的时间
    public long    PublishTimestamp;

    public String  setNumber = "";

    public int     modelId   = 0;

    public ProductModel() {
    }

    public String getSetNumber() {
        return setNumber;
    }

    public void setSetNumber(String setNumber) {
        this.setNumber = setNumber;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getPublishTimestamp() {
        return PublishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        PublishTimestamp = publishTimestamp;
    }


    /**
     * A JSONException is printed and swallowed, so the caller gets whatever keys were put before
     * the failure, possibly an empty object.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("set_number", getSetNumber());
            result.put("model_id", getModelId());
            result.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fields are set in order and the first missing or mistyped key stops the rest. If model_id is
     * absent, setNumber is already updated while modelId and timestamp keep their old values, and
     * no error reaches the caller.
     */
    public void loadFromJson(JSONObject entry) {
        try {
            setSetNumber(entry.getString("set_number"));
            setModelId(entry.getInt("model_id"));
            setTimestamp(entry.getLong("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ProductModel{" +
                "setNumber='" + setNumber + '\'' +
                ", modelId=" + modelId +
                ", timestamp=" + timestamp  +
                ", PublishTimestamp=" + PublishTimestamp +
                '}';
    }
}
