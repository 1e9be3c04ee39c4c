/*
 * Holds metadata for a product set, with two JSON paths. fastjson uses the annotated names
 * (set_number, product_id, age_range, year, pieces) and the per-language name properties. toJson
 * and loadFromJson build and read an org.json object by hand with those keys plus theme, minifigs
 * and timestamp, and put the name under "name" through LString putJson and getJson. toJson writes
 * every key that loadFromJson reads.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    @JSONField(name = "set_number")
    String number;
    @JSONField(name = "product_id")
    int productId;
    /**
     * Excluded from fastjson output; the name_en_us, name_zh_cn and name_zh_tw accessors carry it
     * instead.
     */
    @JSONField(serialize = false)
    LString name;
    String theme;
    @JSONField(name = "age_range")
    String ageRange;
    @JSONField(name = "year")
    String yearReleased;
    @JSONField(name = "pieces")
    int brickQuantity;
    int minifigs;
    long timestamp;

    /**
     * timestamp is not set here and keeps Java's default of 0.
     */
    public ProductInfo() {
        number = "";
        productId = 0;
        name = new LString();
        theme = "";
        ageRange = "";
        yearReleased = "";
        brickQuantity = 0;
        minifigs = 0;
    }

    public String getAgeRange() {
        return ageRange;
    }

    public int getBrickQuantity() {
        return brickQuantity;
    }

    public String getName() {
        return name.getValue();
    }

    public String getName(String language) {
        return name.getValue(language);
    }

    public LString getNameL() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getTheme() {
        return theme;
    }

    public String getYearReleased() {
        return yearReleased;
    }

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public void setBrickQuantity(int brickQuantity) {
        this.brickQuantity = brickQuantity;
    }

    public void setName(String name) {
        // Updates the existing LString in place, so an object obtained from getNameL sees the new
        // value.
        this.name.setValue(name);
    }

    public void setName(String value, String language) {
        name.setValue(value, language);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setYearReleased(String yearReleased) {
        this.yearReleased = yearReleased;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMinifigs() {
        return minifigs;
    }

    public void setMinifigs(int minifigs) {
        this.minifigs = minifigs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("set_number", getNumber());
            json.put("product_id", getProductId());
            // The name goes through LString.putJson under the key "name", matching name.getJson in
            // loadFromJson.
            name.putJson(json, "name");
            json.put("theme", getTheme());
            json.put("year", getYearReleased());
            json.put("pieces", getBrickQuantity());
            json.put("age_range", getAgeRange());
            json.put("minifigs", getMinifigs());
            json.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys are read in this order and the first missing one, other than "minifigs" which keeps
     * its old value when absent, ends the load with only a printed
     * error. Earlier fields keep their new values and later fields keep their old ones. For
     * example, a record without "age_range" keeps the previous pieces, minifigs and timestamp.
     */
    public void loadFromJson(JSONObject json) {
        try {
            number = json.getString("set_number");
            productId = json.getInt("product_id");
            name.getJson(json, "name");
            theme = json.getString("theme");
            yearReleased = json.getString("year");
            ageRange = json.getString("age_range");
            brickQuantity = json.getInt("pieces");
            minifigs = json.optInt("minifigs", minifigs);
            timestamp = json.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ProductInfo{" +
                "number='" + number + '\'' +
                ", productId=" + productId +
                ", name=" + name +
                ", theme='" + theme + '\'' +
                ", ageRange='" + ageRange + '\'' +
                ", yearReleased='" + yearReleased + '\'' +
                ", brickQuantity=" + brickQuantity +
                ", minifigs=" + minifigs +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * Lets fastjson read and write name_en_us as a property backed by the en-US entry of name. The
     * zh-CN and zh-TW pairs below do the same for their languages.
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
