/*
 * Pairs a ProductInfo with a list of BrickQuantity entries and passes the scalar getters and
 * setters through to that info. toJson writes the info keys plus a "parts" array of part_id and
 * quantity. loadFromJson reads the same shape back, so its output can be loaded again. sortBricks
 * reorders the list in place with a comparator that needs an Android Context.
 */
package com.melribex.brickguide.entity;

import android.content.Context;

import com.melribex.brickguide.entity.comparator.BrickDBComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    ProductInfo info;
    /**
     * getBricks returns this list itself, so changes made through it alter the product;
     * loadFromJson clears it in place.
     */
    List<BrickQuantity> bricks;

    public Product() {
        info = new ProductInfo();
        bricks = new ArrayList<>();
    }
    /**
     * The given info becomes this product's info, so later setters here also change that object.
     */
    public Product(ProductInfo info) {
        this.info = info;
        bricks = new ArrayList<>();
    }

    public ProductInfo getInfo() {
        return info;
    }
    public String getAgeRange() {
        return info.getAgeRange();
    }
    public int getBrickQuantity() {
        return info.getBrickQuantity();
    }
    public String getName() {
        return info.getName();
    }
    public String getName(String language) {
        return info.getName(language);
    }

    public LString getNameL() {
        return info.getNameL();
    }

    public String getNumber() {
        return info.getNumber();
    }

    public String getTheme() {
        return info.getTheme();
    }

    public String getYearReleased() {
        return info.getYearReleased();
    }

    public void setAgeRange(String ageRange) {
        info.setAgeRange(ageRange);
    }

    public void setBrickQuantity(int brickQuantity) {
        info.setBrickQuantity(brickQuantity);
    }

    public void setName(String name) {
        info.setName(name);
    }

    public void setName(String value, String language) {
        info.setName(value, language);
    }

    public List<BrickQuantity> getBricks() {
        return bricks;
    }

    public void setNumber(String number) {
        info.setNumber(number);
    }

    public void setTheme(String theme) {
        info.setTheme(theme);
    }

    public void setYearReleased(String yearReleased) {
        info.setYearReleased(yearReleased);
    }

    public String getAssetImageName() {
        // For example, number "6018" gives "bricksets/l6018.jpg"; the static overload builds the
        // same string.
        return String.format("bricksets/l%s.jpg", getNumber());
    }

    public static String getAssetImageName(Product product) {
        return String.format("bricksets/l%s.jpg", product.getNumber());
    }

    public int getProductId() {
        return info.getProductId();
    }

    public void setProductId(int productId) {
        info.setProductId(productId);
    }

    public long getTimestamp() {
        return info.getTimestamp();
    }

    public void setTimestamp(long timestamp) {
        info.setTimestamp(timestamp);
    }

    public int getMinifigs() {
        return info.getMinifigs();
    }

    public void setMinifigs(int minifigs) {
        info.setMinifigs(minifigs);
    }

    public JSONObject toJson() {
        // Starts from the info's JSON object, so "parts" sits beside set_number, name and the
        // other info keys.
        JSONObject json = info.toJson();
        try {
            JSONArray parts = new JSONArray();
            for (BrickQuantity brick : getBricks()) {
                JSONObject part = new JSONObject();
                part.put("part_id", brick.getPartId());
                part.put("quantity", brick.getQuantity());
                parts.put(part);
            }
            json.put("parts", parts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void loadFromJson(JSONObject json) {
        try {
            // ProductInfo.loadFromJson catches its own JSONException, so a bad info record never
            // stops the brick load that follows.
            info.loadFromJson(json);

            // Cleared before "parts" is read, so a missing key makes getJSONArray throw and leaves
            // the product with no bricks. A part without quantity stops the loop, and only the
            // entries read before it are kept.
            bricks.clear();
            JSONArray parts = json.getJSONArray("parts");
            for (int i = 0; i < parts.length(); ++i) {
                JSONObject part = parts.getJSONObject(i);
                int partId = part.getInt("part_id");
                int quantity = part.getInt("quantity");
                bricks.add(new BrickQuantity(partId, quantity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sortBricks(Context context) {
        // Sorts in place, in whatever order BrickDBComparator defines using the given context.
        Collections.sort(bricks, new BrickDBComparator(context));
    }
}
