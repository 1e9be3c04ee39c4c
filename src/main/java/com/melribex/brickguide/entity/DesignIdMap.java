/*
 * Pairs a design id with a map id plus timestamps, converted to and from org.json objects by hand.
 * toJson and loadFromJson use the same three keys, design_id, map_id and timestamp, so
 * publishTimestamp is never written or read and keeps its -1 default after loading.
 */
package com.melribex.brickguide.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignIdMap {
    int designId;
    int mapId;
    long timestamp;
    long publishTimestamp;

    public DesignIdMap() {
        publishTimestamp = -1;
    }

    public int getDesignId() {
        return designId;
    }

    public void setDesignId(int designId) {
        this.designId = designId;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("design_id", getDesignId());
            j.put("map_id", getMapId());
            j.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the remaining keys are skipped and the partly filled object is still
        // returned.
        return j;
    }

    public void loadFromJson(JSONObject j) {
        try {
            // Keys are read in order and a missing or non-numeric one stops at that point, so
            // earlier fields hold new values while later ones keep their old ones.
            designId = j.getInt("design_id");
            mapId = j.getInt("map_id");
            timestamp = j.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
