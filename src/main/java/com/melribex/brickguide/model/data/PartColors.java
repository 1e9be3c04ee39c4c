/*
 * Builds a fixed table that maps integer color codes to PartColor objects, and answers lookups by
 * code. One instance is created eagerly when the class is initialized, and its private constructor
 * fills a SparseArray with every row before any lookup can run. getColor reads that shared map
 * through getInstance, and isTransparent builds on getColor, returning false for an unknown code
 * instead of dereferencing null. Nothing shown removes entries, so after construction the map
 * changes only if some caller writes to the public colors field.
 */
package com.melribex.brickguide.model.data;

import android.util.SparseArray;

import com.melribex.brickguide.model.entity.PartColor;

public class PartColors {
    /**
     * Code 16 is never put into the table below, so getColor(MAIN_COLOR) returns null and
     * isTransparent(MAIN_COLOR) returns false.
     */
    public static final int MAIN_COLOR = 16;
    /**
     * Created during class initialization, which the JVM runs once per class, so every getInstance
     * call returns this same object and the constructor's table is complete before the first
     * lookup can reach it.
     */
    private static PartColors ourInstance = new PartColors();
    /**
     * Keyed by color code; SparseArray keeps its keys sorted and finds them by binary search, so
     * the order of the put calls in the constructor does not affect lookups. The field is public
     * and mutable, so a put from any caller changes the table seen by every later getColor and
     * isTransparent call.
     */
    public SparseArray<PartColor> colors;

    /**
     * Returns the eager singleton; no locking is needed because the instance already exists by the
     * time any static method of this class can run.
     */
    public static PartColors getInstance() {
        return ourInstance;
    }

    /**
     * Private so the table is built only once, through ourInstance. In every row the key is
     * repeated as the first PartColor constructor argument, so keep the two equal when adding or
     * editing a row.
     */
    private PartColors() {
        // If a key is put twice, SparseArray replaces the earlier value, so the last put for a
        // code wins; as written, each code appears in exactly one put call, and the groups below
        // can be reordered without changing any lookup.
        colors = new SparseArray<>();
        colors.put(0, new PartColor(0, 0xff1B2A34, 0xff808080));
        colors.put(1, new PartColor(1, 0xff1E5AA8, 0xff333333));
        colors.put(2, new PartColor(2, 0xff00852b, 0xff333333));
        colors.put(3, new PartColor(3, 0xff069d9f, 0xff333333));
        colors.put(4, new PartColor(4, 0xffB40000, 0xff333333));
        colors.put(5, new PartColor(5, 0xffd3359d, 0xff333333));
        colors.put(6, new PartColor(6, 0xff543324, 0xff1e1e1e));
        colors.put(7, new PartColor(7, 0xff8a928d, 0xff333333));
        colors.put(8, new PartColor(8, 0xff545955, 0xff333333));
        colors.put(9, new PartColor(9, 0xff97cbd9, 0xff333333));
        colors.put(10, new PartColor(10, 0xff58ab41, 0xff333333));
        colors.put(11, new PartColor(11, 0xff00aaa4, 0xff333333));
        colors.put(12, new PartColor(12, 0xfff06d61, 0xff333333));
        colors.put(13, new PartColor(13, 0xfff6a9bb, 0xff333333));
        colors.put(14, new PartColor(14, 0xfffac80a, 0xff333333));
        colors.put(15, new PartColor(15, 0xfff4f4f4, 0xff333333));
        colors.put(17, new PartColor(17, 0xffadd9a8, 0xff333333));
        colors.put(18, new PartColor(18, 0xffffd67f, 0xff333333));
        colors.put(19, new PartColor(19, 0xffb0a06f, 0xff333333));
        colors.put(20, new PartColor(20, 0xffafbed6, 0xff333333));
        colors.put(22, new PartColor(22, 0xff671f81, 0xff333333));
        colors.put(23, new PartColor(23, 0xff0e3e9a, 0xff333333));
        colors.put(25, new PartColor(25, 0xffd67923, 0xff333333));
        colors.put(26, new PartColor(26, 0xff901f76, 0xff333333));
        colors.put(27, new PartColor(27, 0xffa5ca18, 0xff333333));
        colors.put(28, new PartColor(28, 0xff897d62, 0xff333333));
        colors.put(29, new PartColor(29, 0xffff9ecd, 0xff333333));
        colors.put(30, new PartColor(30, 0xffa06eb9, 0xff333333));
        colors.put(31, new PartColor(31, 0xffcda4de, 0xff333333));
        colors.put(68, new PartColor(68, 0xfffdc383, 0xff333333));
        colors.put(69, new PartColor(69, 0xff8a12a8, 0xff333333));
        colors.put(70, new PartColor(70, 0xff5f3109, 0xff808080));
        colors.put(71, new PartColor(71, 0xff969696, 0xff333333));
        colors.put(72, new PartColor(72, 0xff646464, 0xff333333));
        colors.put(73, new PartColor(73, 0xff7396c8, 0xff333333));
        colors.put(74, new PartColor(74, 0xff7fc475, 0xff333333));
        colors.put(77, new PartColor(77, 0xfffecccf, 0xff333333));
        colors.put(78, new PartColor(78, 0xffffc995, 0xff333333));
        colors.put(84, new PartColor(84, 0xffaa7d55, 0xff333333));
        colors.put(85, new PartColor(85, 0xff441a91, 0xff333333));
        colors.put(86, new PartColor(86, 0xffad6140, 0xff333333));
        colors.put(89, new PartColor(89, 0xff1c58a7, 0xff333333));
        colors.put(92, new PartColor(92, 0xffbb805a, 0xff333333));
        colors.put(100, new PartColor(100, 0xfff9b7a5, 0xff333333));
        colors.put(110, new PartColor(110, 0xff26469a, 0xff333333));
        colors.put(112, new PartColor(112, 0xff4861ac, 0xff333333));
        colors.put(115, new PartColor(115, 0xffb7d425, 0xff333333));
        colors.put(118, new PartColor(118, 0xff9cd6cc, 0xff333333));
        colors.put(120, new PartColor(120, 0xffdeea92, 0xff333333));
        colors.put(125, new PartColor(125, 0xfff9a777, 0xff333333));
        colors.put(128, new PartColor(128, 0xffad6140, 0xff333333));
        colors.put(151, new PartColor(151, 0xffc8c8c8, 0xff333333));
        colors.put(191, new PartColor(191, 0xfffcac00, 0xff333333));
        colors.put(212, new PartColor(212, 0xff9dc3f7, 0xff333333));
        colors.put(216, new PartColor(216, 0xff872b17, 0xff333333));
        colors.put(218, new PartColor(218, 0xff8e5597, 0xff333333));
        colors.put(219, new PartColor(219, 0xff564e9d, 0xff333333));
        colors.put(226, new PartColor(226, 0xffffec6c, 0xff333333));
        colors.put(232, new PartColor(232, 0xff77c9d8, 0xff333333));
        colors.put(272, new PartColor(272, 0xff19325a, 0xff333333));
        colors.put(288, new PartColor(288, 0xff00451a, 0xff808080));
        colors.put(295, new PartColor(295, 0xffff94c2, 0xff333333));
        colors.put(308, new PartColor(308, 0xff352100, 0xff808080));
        colors.put(313, new PartColor(313, 0xffabd9ff, 0xff333333));
        colors.put(320, new PartColor(320, 0xff720012, 0xff333333));
        colors.put(321, new PartColor(321, 0xff469bc3, 0xff333333));
        colors.put(322, new PartColor(322, 0xff68c3e2, 0xff333333));
        colors.put(323, new PartColor(323, 0xffd3f2ea, 0xff333333));
        colors.put(326, new PartColor(326, 0xffe2f99a, 0xff333333));
        colors.put(330, new PartColor(330, 0xff77774e, 0xff333333));
        colors.put(335, new PartColor(335, 0xff88605e, 0xff333333));
        colors.put(351, new PartColor(351, 0xfff785b1, 0xff333333));
        colors.put(353, new PartColor(353, 0xffff6d77, 0xff333333));
        colors.put(366, new PartColor(366, 0xffd86d2c, 0xff333333));
        colors.put(373, new PartColor(373, 0xff75657d, 0xff333333));
        colors.put(378, new PartColor(378, 0xff708e7c, 0xff333333));
        colors.put(379, new PartColor(379, 0xff70819a, 0xff333333));
        colors.put(450, new PartColor(450, 0xffd27744, 0xff333333));
        colors.put(462, new PartColor(462, 0xfff58624, 0xff333333));
        colors.put(484, new PartColor(484, 0xff91501c, 0xff333333));
        colors.put(503, new PartColor(503, 0xffbcb4a5, 0xff333333));
        colors.put(507, new PartColor(507, 0xfffa9c1c, 0xff333333));
        colors.put(508, new PartColor(508, 0xffff8014, 0xff333333));
        colors.put(509, new PartColor(509, 0xffcf8a47, 0xff333333));
        colors.put(510, new PartColor(510, 0xff78fc78, 0xff333333));

        colors.put(33, new PartColor(33, 0x800020a0, 0x80000b38));
        colors.put(34, new PartColor(34, 0x80237841, 0x80174f2b));
        colors.put(35, new PartColor(35, 0x8056e646, 0x8027af18));
        colors.put(36, new PartColor(36, 0x80c91a09, 0x80660d05));
        colors.put(37, new PartColor(37, 0x80df6695, 0x80b9275f));
        colors.put(38, new PartColor(38, 0x80ff800d, 0x80a85100));
        colors.put(39, new PartColor(39, 0x80c1dff0, 0x806fb4dc));
        colors.put(40, new PartColor(40, 0x80635f52, 0x802a2823));
        colors.put(41, new PartColor(41, 0x80559ab7, 0x80326276));
        colors.put(42, new PartColor(42, 0x80c0ff00, 0x80739900));
        colors.put(43, new PartColor(43, 0x80aee9ef, 0x8059d1de));
        colors.put(44, new PartColor(44, 0x8096709f, 0x805f4365));
        colors.put(45, new PartColor(45, 0x80fc97ac, 0x80f9345b));
        colors.put(46, new PartColor(46, 0x80f5cd2f, 0x80b49208));
        colors.put(47, new PartColor(47, 0x80fcfcfc, 0x80c9c9c9));
        colors.put(52, new PartColor(52, 0x80a5a5cb, 0x806464a6));
        colors.put(54, new PartColor(54, 0x80dab000, 0x80755e00));
        colors.put(57, new PartColor(57, 0x80f08f1c, 0x809e5c0a));
        colors.put(231, new PartColor(231, 0x80fcb76d, 0x80fa860a));
        colors.put(234, new PartColor(234, 0x80fbe890, 0x80f7d22b));
        colors.put(284, new PartColor(284, 0x80c281a5, 0x80944771));
        colors.put(285, new PartColor(285, 0x807dc291, 0x8046955d));
        colors.put(293, new PartColor(293, 0x806babe4, 0x80247bc6));
        colors.put(334, new PartColor(334, 0xffdfc176, 0xffc2982e));
        colors.put(383, new PartColor(383, 0xffcecece, 0xff9c9c9c));

        // Key 64 repeats the first value of key 0 but pairs it with a different second value, so
        // two codes can share one value and still produce different PartColor objects.
        colors.put(60, new PartColor(60, 0xff645a4c, 0xff665b4d));
        colors.put(64, new PartColor(64, 0xff1B2A34, 0xff3d5f76));
        colors.put(61, new PartColor(61, 0xff6c96bf, 0xff3d638a));
        colors.put(62, new PartColor(62, 0xff3cb371, 0xff226741));
        colors.put(63, new PartColor(63, 0xffaa4d8e, 0xff632c52));
        colors.put(183, new PartColor(183, 0xfff6f2df, 0xff333333));
        colors.put(150, new PartColor(150, 0xff989b99, 0xff333333));
        colors.put(135, new PartColor(135, 0xffa0a0a0, 0xff333333));
        colors.put(179, new PartColor(179, 0xff898788, 0xff333333));
        colors.put(148, new PartColor(148, 0xff484d48, 0xff333333));
        colors.put(137, new PartColor(137, 0xff5b7590, 0xff333333));
        colors.put(142, new PartColor(142, 0xffdeac66, 0xff333333));
        colors.put(297, new PartColor(297, 0xffaa7f2e, 0xff333333));
        colors.put(178, new PartColor(178, 0xff83724f, 0xff333333));
        colors.put(134, new PartColor(134, 0xff764d3b, 0xff333333));
        colors.put(189, new PartColor(189, 0xffac8247, 0xff333333));
        colors.put(80, new PartColor(80, 0xff767676, 0xff333333));
        colors.put(81, new PartColor(81, 0xff6a7944, 0xff333333));
        colors.put(82, new PartColor(82, 0xffdbac34, 0xff333333));
        colors.put(83, new PartColor(83, 0xff0a1327, 0xff333333));
        colors.put(87, new PartColor(87, 0xff6d6e5c, 0xff333333));
        colors.put(300, new PartColor(300, 0xffc27f53, 0xff333333));
        colors.put(184, new PartColor(184, 0xffd60026, 0xff333333));
        colors.put(186, new PartColor(186, 0xff008e3c, 0xff333333));

        // transparent color
        colors.put(79, new PartColor(79, 0xf0eeeeee, 0xf0bababa));
        colors.put(21, new PartColor(21, 0xf0e0ffb0, 0xf0b8ff4d));
        colors.put(294, new PartColor(294, 0xf0bdc6ad, 0xf08d9d72));
        colors.put(329, new PartColor(329, 0xf0f5f3d7, 0xf0e0da85));
        // Key 114 repeats the value pair of key 37 exactly, and 302 and 339 below repeat the pairs
        // of 43 and 42, so several codes resolve to equal-looking but separate PartColor objects.
        colors.put(114, new PartColor(114, 0x80df6695, 0x80b9275f));
        colors.put(117, new PartColor(117, 0x80eeeeee, 0x80bababa));
        colors.put(129, new PartColor(129, 0x80640061, 0x80000000));
        colors.put(302, new PartColor(302, 0x80aee9ef, 0x8059d1de));
        colors.put(339, new PartColor(339, 0x80c0ff00, 0x80739900));
        colors.put(132, new PartColor(132, 0xff000000, 0xff898788));
        colors.put(133, new PartColor(133, 0xff000000, 0xffdbac34));
        colors.put(75, new PartColor(75, 0xff000000, 0xffab6038));

        colors.put(76, new PartColor(76, 0xff635f61, 0xff898788));

        // Key 65 carries the same pair as 14, and 66 and 67 the same pairs as 46 and 47; changing
        // one of those earlier rows does not change these, since each row builds its own
        // PartColor.
        colors.put(65, new PartColor(65, 0xfffac80a, 0xff333333));
        colors.put(66, new PartColor(66, 0x80f5cd2f, 0x80b49208));
        colors.put(67, new PartColor(67, 0x80fcfcfc, 0x80c9c9c9));

        // These rows also reuse value pairs of lower codes, for example 256 matches 0, 273 matches
        // 1, 324 matches 4 and 350 matches 25, so the same appearance is reachable under more than
        // one key.
        colors.put(256, new PartColor(256, 0xff1b2a34, 0xff808080));
        colors.put(273, new PartColor(273, 0xff1e5aa8, 0xff333333));
        colors.put(324, new PartColor(324, 0xffb40000, 0xff333333));
        colors.put(350, new PartColor(350, 0xffd67923, 0xff333333));
        colors.put(375, new PartColor(375, 0xff8a928d, 0xff333333));
        colors.put(406, new PartColor(406, 0xff19325a, 0xff333333));
        colors.put(449, new PartColor(449, 0xff671f81, 0xff333333));
        colors.put(490, new PartColor(490, 0xffa5ca18, 0xff333333));
        colors.put(496, new PartColor(496, 0xff969696, 0xff333333));
        colors.put(504, new PartColor(504, 0xff898788, 0xff333333));
        colors.put(511, new PartColor(511, 0xfff4f4f4, 0xff333333));

        // Codes above 10000 are ordinary keys like any other; most of these rows repeat the value
        // pair of the code 10000 lower, for example 10026 matches 26 and 10484 matches 484, so a
        // lookup for either code yields equal values.
        colors.put(10002, new PartColor(10002, 0xff58ab41, 0xff333333));
        colors.put(10026, new PartColor(10026, 0xff901f76, 0xff333333));
        colors.put(10030, new PartColor(10030, 0xffa06eb9, 0xff333333));
        colors.put(10031, new PartColor(10031, 0xffcda4de, 0xff333333));
        colors.put(10070, new PartColor(10070, 0xff5f3109, 0xff808080));
        colors.put(10226, new PartColor(10226, 0xffffec6c, 0xff333333));
        colors.put(10308, new PartColor(10308, 0xff352100, 0xff808080));
        colors.put(10320, new PartColor(10320, 0xff720012, 0xff333333));
        colors.put(10321, new PartColor(10321, 0xff469bc3, 0xff333333));
        colors.put(10322, new PartColor(10322, 0xff68c3e2, 0xff333333));
        colors.put(10323, new PartColor(10323, 0xffd3f2ea, 0xff333333));
        colors.put(10484, new PartColor(10484, 0xff91501c, 0xff333333));

        colors.put(32, new PartColor(32, 0xd2000000, 0xd2333333));

        colors.put(493, new PartColor(493, 0xff656761, 0xff333333));
        colors.put(494, new PartColor(494, 0xffd0d0d0, 0xff333333));
        colors.put(495, new PartColor(495, 0xffae7a59, 0xff333333));

        // The largest key in the table; SparseArray stores only the keys actually put, so a large,
        // isolated code like this takes one slot rather than one for every smaller code.
        colors.put(10047, new PartColor(10047, 0x10ffffff, 0x10ffffff));
    }

    /**
     * Returns null for any code without a row, including MAIN_COLOR and negative codes; callers
     * other than isTransparent must check for that null before using the result.
     */
    public static PartColor getColor(int index) {
        return PartColors.getInstance().colors.get(index);
    }

    /**
     * Treats every unknown code, including MAIN_COLOR, as not transparent; for a known code the
     * answer is read straight from the PartColor's own transparent field, not computed from the
     * code or its values here.
     */
    public static boolean isTransparent(int code) {
        PartColor color = getColor(code);
        if (color == null) {
            return false;
        }
        return color.transparent;
    }
}
