/*
 * Pairs a color id with a similar color id and a sync timestamp, and converts it to and from a
 * JSONObject keyed color_id, sim_color_id and timestamp.
 */
package com.melribex.brickguide.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarColor {
    int  color;
    int  simColor;
    long timestamp;
    /**
     * Starts at -1 rather than 0. Neither JSON method touches it, so it stays -1 until
     * setPublishTimestamp is called.
     */
    long publishTimestamp = -1;

    public SimilarColor() {
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSimColor() {
        return simColor;
    }

    public void setSimColor(int simColor) {
        this.simColor = simColor;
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
        JSONObject result = new JSONObject();
        try {
            result.put("color_id", getColor());
            result.put("sim_color_id", getSimColor());
            result.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Keys are read in order, and a JSONException is printed and swallowed. So a missing
     * sim_color_id leaves color updated but simColor and timestamp unchanged, and the caller isn't
     * told.
     */
    public void loadFromJson(JSONObject entry) {
        try {
            setColor(entry.getInt("color_id"));
            setSimColor(entry.getInt("sim_color_id"));
            setTimestamp(entry.getLong("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
