/*
 * Holds what fastjson parses from mainmodel.json: a name, an author, the part total that load
 * progress divides by, and the list of sub models, which the loader searches by name starting from
 * "main".
 */
package com.melribex.brickguide.model.entity;

import java.util.ArrayList;
import java.util.List;

public class BGModel {

    public String name;
    public String author;
    public String filename;
    public int partTotal;
    public List<BGPartQuantity> partQuantities;
    public String mainModel;
    public List<BGSubModel> models = new ArrayList<>();

    @Override
    public String toString() {
        return "BGModel{" +
                "name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", filename='" + filename + '\'' +
                ", partTotal=" + partTotal +
                ", partQuantities=" + partQuantities +
                ", mainModel='" + mainModel + '\'' +
                ", models=" + models +
                '}';
    }
}
