/*
 * Banner row in the Banner table, keyed by id, that compares by content rather than by key.
 */
package com.melribex.brickguide.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Banner")
public class Banner {
    @DatabaseField(id = true)
    public Long id;

    @DatabaseField
    public int item_type;
    @DatabaseField
    public int item_id;
    @DatabaseField
    public String subject;
    @DatabaseField
    public String image_url;
    @DatabaseField
    public long timestamp;

    /**
     * New banners start with item_type 1 instead of 0.
     */
    public Banner() {
        item_type = 1;
    }

    /**
     * Equality ignores id, so two rows with different keys but the same type, item, subject, image
     * and timestamp are equal; hashCode uses the same five fields so equal banners hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Banner banner = (Banner) o;

        if (item_type != banner.item_type) return false;
        if (item_id != banner.item_id) return false;
        if (timestamp != banner.timestamp) return false;
        if (subject != null ? !subject.equals(banner.subject) : banner.subject != null)
            return false;
        return image_url != null ? image_url.equals(banner.image_url) : banner.image_url == null;

    }

    @Override
    public int hashCode() {
        int result = item_type;
        result = 31 * result + item_id;
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (image_url != null ? image_url.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
