package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONObject;

/**
 * One offer to buy a set from a seller. Filled by fastjson (purchase query) or by loadFromJson
 * (the older screen), both from the keys id, product_id, seller, seller_code, title, price, url
 * and timestamp.
 */
public class ProductPurchase {
    public int id;
    @JSONField(name = "product_id")
    public int productId;
    public String seller = "";
    /**
     * Names the seller's logo image.
     */
    @JSONField(name = "seller_code")
    public String sellerCode = "";
    public String title = "";
    public double price;
    /**
     * The seller's web page for the offer.
     */
    public String url = "";
    /**
     * Milliseconds since the epoch.
     */
    public long timestamp;

    public int getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The web page the buy button opens.
     */
    public String getPurchaseUrl() {
        return url;
    }

    /**
     * Reads the offer from one entry of a "purchases" array. Missing keys leave 0 or an empty
     * string, so an entry without an id keeps id 0.
     */
    public void loadFromJson(JSONObject json) {
        id = json.optInt("id");
        productId = json.optInt("product_id");
        seller = json.optString("seller");
        sellerCode = json.optString("seller_code");
        title = json.optString("title");
        price = json.optDouble("price", 0);
        url = json.optString("url");
        timestamp = json.optLong("timestamp");
    }

    @Override
    public String toString() {
        return "ProductPurchase{" +
                "id=" + id +
                ", productId=" + productId +
                ", seller='" + seller + '\'' +
                ", sellerCode='" + sellerCode + '\'' +
                ", title='" + title + '\'' +
                ", price=" + price +
                ", url='" + url + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
