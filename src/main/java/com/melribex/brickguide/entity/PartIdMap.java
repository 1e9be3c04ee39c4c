/*
 * Links a part id to a map id with a timestamp, and converts that triple to and from org.json
 * objects by hand.
 */
package com.melribex.brickguide.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PartIdMap {
    int partId;
    int mapId;
    long timestamp;
    long publishTimestamp;

    public PartIdMap() {
        // -1 marks a publish timestamp that was never set. Neither toJson nor loadFromJson carries
        // this field, so it keeps whatever value was set locally.
        publishTimestamp = -1;
    }
    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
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
        JSONObject json = new JSONObject();
        try {
            json.put("part_id", getPartId());
            json.put("map_id", getMapId());
            json.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void loadFromJson(JSONObject json) {
        try {
            // Keys are read in order, and the first missing or non-numeric one ends the load with
            // only a printed trace. For example, without map_id, partId takes its new value while
            // mapId and timestamp keep their old ones.
            partId = json.getInt("part_id");
            mapId = json.getInt("map_id");
            timestamp = json.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
