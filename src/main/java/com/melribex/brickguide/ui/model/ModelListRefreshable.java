/*
 * Lets a host set and read a model list's sort order and reload the list.
 */
package com.melribex.brickguide.ui.model;

public interface ModelListRefreshable {
    void orderBy(String orderBy, boolean ascend);

    String getOrderBy();

    boolean getOrderAscend();

    void reloadList();
}
