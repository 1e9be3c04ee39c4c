package com.melribex.brickguide.entity;

import java.io.Serializable;

/**
 * One choice of the sort dialog: the table column to order by, its shown name, the direction
 * and an icon. Serializable so a list of choices can travel in a Bundle.
 */
public class SortItem implements Serializable {
    int icon;
    String field;
    String fieldName;
    boolean ascending;

    /**
     * icon is a drawable resource id, field a column name such as "ReleaseDate", fieldName the
     * text shown for it.
     */
    public SortItem(int icon, String field, String fieldName, boolean ascending) {
        this.icon = icon;
        this.field = field;
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    /**
     * The drawable resource id shown beside the choice.
     */
    public int getIcon() {
        return icon;
    }

    public String getField() {
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isAscending() {
        return ascending;
    }
}
