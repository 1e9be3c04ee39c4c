/*
 * Plain data holder for one color entry: two integer ids, two names, main and edge color strings,
 * an alpha value and a timestamp. The full constructor sets every field except timestamp, which
 * only setTimestamp changes; the empty constructor leaves numbers at zero, strings null and alpha
 * at 255.
 */
package com.melribex.brickguide.entity;

/**
 * 颜色表定义
 */

public class LegoColor {
    int ldrawId;
    int legoId;
    String name;
    String legoName;
    String mainColor;
    String edgeColor;
    /**
     * Defaults to 255, which the empty constructor keeps and the full constructor overwrites.
     */
    int alpha = 255;

    long timestamp;

    public LegoColor() {
        ;
    }

    public LegoColor(int ldrawId, int legoId, String name, String legoName, String mainColor, String edgeColor, int alpha) {
        this.ldrawId = ldrawId;
        this.legoId = legoId;
        this.name = name;
        this.legoName = legoName;
        this.mainColor = mainColor;
        this.edgeColor = edgeColor;
        this.alpha = alpha;
    }

    public int getLdrawId() {
        return ldrawId;
    }

    public void setLdrawId(int ldrawId) {
        this.ldrawId = ldrawId;
    }

    public int getLegoId() {
        return legoId;
    }

    public void setLegoId(int legoId) {
        this.legoId = legoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getEdgeColor() {
        return edgeColor;
    }

    public void setEdgeColor(String edgeColor) {
        this.edgeColor = edgeColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLegoName() {
        return legoName;
    }

    public void setLegoName(String legoName) {
        this.legoName = legoName;
    }

}
