/*
 * Builds an in-memory table of color entries once and serves lookups from it by integer key. The
 * first getInstance call runs the private constructor, which feeds every entry through addColor
 * into a SparseArray keyed by each entry's getLdrawId value. The static getColor then reads that
 * same array through getInstance, so callers never handle the instance themselves. No method here
 * adds or removes entries after construction, and the table lives as long as the static _instance
 * field holds it.
 */
package com.melribex.brickguide.data;

import android.util.SparseArray;

import com.melribex.brickguide.entity.LegoColor;

public class LegoColors {
    /**
     * Stays null until the first getInstance or getColor call, so the table costs nothing until a
     * color is first requested.
     */
    private static LegoColors _instance;

    public static LegoColors getInstance() {
        // The null check makes construction lazy and one-time: later calls reuse the table instead
        // of repeating the 124 addColor calls.
        if (_instance == null) {
            _instance = new LegoColors();
        }
        return _instance;
    }

    /**
     * SparseArray maps primitive int keys to values without boxing, keeps the keys in a sorted
     * array and finds them by binary search; the field is package-private, so other classes in
     * this package can reach it directly.
     */
    SparseArray<LegoColor> colors = new SparseArray<>();

    /**
     * Registration order only matters for duplicates: if two entries reported the same getLdrawId,
     * the later call would replace the earlier one, because append falls back to put for keys not
     * larger than the last key.
     */
    private LegoColors() {
        // Each entry passes, in order, two ints, two name strings, two color strings written as
        // #RRGGBB hex and a final int, which is 0xff here and in most other entries.
        addColor(new LegoColor(0, 26, "Black", "Black", "#202020", "#595959", 0xff));
        addColor(new LegoColor(1, 23, "Blue", "Bright Blue", "#0055BF", "#333333", 0xff));
        addColor(new LegoColor(2, 28, "Green", "Dark Green", "#257A3E", "#333333", 0xff));
        addColor(new LegoColor(3, 107, "Dark_Turquoise", "Bright Bluish Green", "#00838F", "#333333", 0xff));
        addColor(new LegoColor(4, 21, "Red", "Bright Red", "#C91A09", "#333333", 0xff));
        addColor(new LegoColor(5, 221, "Dark_Pink", "Bright Purple", "#C870A0", "#333333", 0xff));
        // The second color string is #333333 for most entries; a few dark ones, this one included,
        // use #1E1E1E or #595959 instead, as Black above does.
        addColor(new LegoColor(6, 217, "Brown", "Brown", "#583927", "#1E1E1E", 0xff));
        addColor(new LegoColor(7, 2, "Light_Gray", "Grey", "#9BA19D", "#333333", 0xff));
        addColor(new LegoColor(8, 27, "Dark_Gray", "Dark Grey", "#6D6E5C", "#333333", 0xff));
        addColor(new LegoColor(9, 45, "Light_Blue", "Light Blue", "#B4D2E3", "#333333", 0xff));
        addColor(new LegoColor(10, 37, "Bright_Green", "Bright Green", "#4B9F4A", "#333333", 0xff));
        addColor(new LegoColor(11, 116, "Light_Turquoise", "Medium Bluish Green", "#55A5AF", "#333333", 0xff));
        addColor(new LegoColor(12, 4, "Salmon", "Brick Red", "#F2705E", "#333333", 0xff));
        addColor(new LegoColor(13, 9, "Pink", "Light Reddish Violet", "#FC97AC", "#333333", 0xff));
        addColor(new LegoColor(14, 24, "Yellow", "Bright Yellow", "#F2CD37", "#333333", 0xff));
        addColor(new LegoColor(15, 1, "White", "White", "#FFFFFF", "#333333", 0xff));
        // The first argument jumps from 15 to 17 here; no entry in the table has 16 as its first
        // argument.
        addColor(new LegoColor(17, 6, "Light_Green", "Light Green", "#C2DAB8", "#333333", 0xff));
        addColor(new LegoColor(18, 3, "Light_Yellow", "Light Yellow", "#FBE696", "#333333", 0xff));
        addColor(new LegoColor(19, 5, "Tan", "Brick Yellow", "#E4CD9E", "#333333", 0xff));
        addColor(new LegoColor(20, 39, "Light_Violet", "Light Bluish Violet", "#C9CAE2", "#333333", 0xff));
        addColor(new LegoColor(22, 104, "Purple", "Bright Violet", "#81007B", "#333333", 0xff));
        addColor(new LegoColor(23, 196, "Dark_Blue_Violet", "Dark Royal Blue", "#2032B0", "#1E1E1E", 0xff));
        addColor(new LegoColor(25, 106, "Orange", "Bright Orange", "#FE8A18", "#333333", 0xff));
        addColor(new LegoColor(26, 124, "Magenta", "Bright Reddish Violet", "#923978", "#333333", 0xff));
        addColor(new LegoColor(27, 119, "Lime", "Bright Yellowish Green", "#BBE90B", "#333333", 0xff));
        addColor(new LegoColor(28, 138, "Dark_Tan", "Sand Yellow", "#958A73", "#333333", 0xff));
        addColor(new LegoColor(29, 222, "Bright_Pink", "Light Purple", "#E4ADC8", "#333333", 0xff));
        addColor(new LegoColor(30, 324, "Medium_Lavender", "Medium Lavender", "#AC78BA", "#333333", 0xff));
        addColor(new LegoColor(31, 325, "Lavender", "Lavender", "#E1D5ED", "#333333", 0xff));
        // The first arguments leap from 31 to 68 here and keep rising, sparsely, up to 503 at the
        // end of this block.
        addColor(new LegoColor(68, 36, "Very_Light_Orange", "Light Yellowish Orange", "#F3CF9B", "#333333", 0xff));
        addColor(new LegoColor(69, 198, "Light_Purple", "Bright Reddish Lilac", "#CD6298", "#333333", 0xff));
        addColor(new LegoColor(70, 192, "Reddish_Brown", "Reddish Brown", "#582A12", "#595959", 0xff));
        addColor(new LegoColor(71, 194, "Light_Bluish_Gray", "Medium Stone Grey", "#A0A5A9", "#333333", 0xff));
        addColor(new LegoColor(72, 199, "Dark_Bluish_Gray", "Dark Stone Grey", "#6C6E68", "#333333", 0xff));
        addColor(new LegoColor(73, 102, "Medium_Blue", "Medium Blue", "#5C9DD1", "#333333", 0xff));
        addColor(new LegoColor(74, 29, "Medium_Green", "Medium Green", "#73DCA1", "#333333", 0xff));
        addColor(new LegoColor(77, 223, "Light_Pink", "Light Pink", "#FECCCF", "#333333", 0xff));
        addColor(new LegoColor(78, 283, "Light_Flesh", "Light Nougat", "#F6D7B3", "#333333", 0xff));
        // The second argument 38 also appears on Dark_Orange further down, so that column holds
        // repeated values and cannot serve as a unique lookup key; the first arguments of the two
        // entries differ.
        addColor(new LegoColor(84, 38, "Medium_Dark_Flesh", "Dark Orange", "#CC702A", "#333333", 0xff));
        addColor(new LegoColor(85, 268, "Dark_Purple", "Medium Lilac", "#3F3691", "#1E1E1E", 0xff));
        addColor(new LegoColor(86, 312, "Dark_Flesh", "Medium Nougat", "#7C503A", "#333333", 0xff));
        addColor(new LegoColor(89, 195, "Blue_Violet", "Medium Royal Blue", "#4C61DB", "#333333", 0xff));
        addColor(new LegoColor(92, 18, "Flesh", "Nougat", "#D09168", "#333333", 0xff));
        addColor(new LegoColor(100, 100, "Light_Salmon", "Light Red", "#FEBABD", "#333333", 0xff));
        addColor(new LegoColor(110, 110, "Violet", "Bright Bluish Violet", "#4354A3", "#333333", 0xff));
        addColor(new LegoColor(112, 112, "Medium_Violet", "Medium Bluish Violet", "#6874CA", "#333333", 0xff));
        addColor(new LegoColor(115, 115, "Medium_Lime", "Medium Yellowish Green", "#C7D23C", "#333333", 0xff));
        addColor(new LegoColor(118, 118, "Aqua", "Light Bluish Green", "#B3D7D1", "#333333", 0xff));
        addColor(new LegoColor(120, 120, "Light_Lime", "Light Yellowish Green", "#D9E4A7", "#333333", 0xff));
        addColor(new LegoColor(125, 125, "Light_Orange", "Light Orange", "#F9BA61", "#333333", 0xff));
        addColor(new LegoColor(151, 208, "Very_Light_Bluish_Gray", "Light Stone Grey", "#E6E3E0", "#333333", 0xff));
        addColor(new LegoColor(191, 191, "Bright_Light_Orange", "Flame Yellowish Orange", "#F8BB3D", "#333333", 0xff));
        addColor(new LegoColor(212, 212, "Bright_Light_Blue", "Light Royal Blue", "#86C1E1", "#333333", 0xff));
        addColor(new LegoColor(216, 216, "Rust", "Rust", "#B31004", "#333333", 0xff));
        addColor(new LegoColor(226, 226, "Bright_Light_Yellow", "Cool Yellow", "#FFF03A", "#333333", 0xff));
        addColor(new LegoColor(232, 232, "Sky_Blue", "Dove Blue", "#56BED6", "#333333", 0xff));
        addColor(new LegoColor(272, 140, "Dark_Blue", "Earth Blue", "#0D325B", "#1E1E1E", 0xff));
        addColor(new LegoColor(288, 141, "Dark_Green", "Earth Green", "#184632", "#595959", 0xff));
        addColor(new LegoColor(308, 308, "Dark_Brown", "Dark Brown", "#352100", "#595959", 0xff));
        addColor(new LegoColor(313, 11, "Maersk_Blue", "Pastel Blue", "#54A9C8", "#333333", 0xff));
        addColor(new LegoColor(320, 154, "Dark_Red", "New Dark Red", "#720E0F", "#333333", 0xff));
        addColor(new LegoColor(321, 321, "Dark_Azure", "Dark Azur", "#1498D7", "#333333", 0xff));
        addColor(new LegoColor(322, 322, "Medium_Azure", "Medium Azur", "#3EC2DD", "#333333", 0xff));
        addColor(new LegoColor(323, 323, "Light_Aqua", "Aqua", "#BDDCD8", "#333333", 0xff));
        addColor(new LegoColor(326, 326, "Yellowish_Green", "Spring Yellowish Green", "#DFEEA5", "#333333", 0xff));
        addColor(new LegoColor(330, 330, "Olive_Green", "Olive Green", "#9B9A5A", "#333333", 0xff));
        addColor(new LegoColor(335, 153, "Sand_Red", "Sand Red", "#D67572", "#333333", 0xff));
        addColor(new LegoColor(351, 22, "Medium_Dark_Pink", "Medium Reddish Violet", "#F785B1", "#333333", 0xff));
        addColor(new LegoColor(366, 25, "Earth_Orange", "Earth Orange", "#FA9C1C", "#333333", 0xff));
        addColor(new LegoColor(373, 136, "Sand_Purple", "Sand Violet", "#845E84", "#333333", 0xff));
        addColor(new LegoColor(378, 151, "Sand_Green", "Sand Green", "#A0BCAC", "#333333", 0xff));
        addColor(new LegoColor(379, 135, "Sand_Blue", "Sand Blue", "#597184", "#333333", 0xff));
        addColor(new LegoColor(450, 12, "Fabuland_Brown", "Light Orange Brown", "#B67B50", "#333333", 0xff));
        addColor(new LegoColor(462, 105, "Medium_Orange", "Bright Yellowish Orange", "#FFA70B", "#333333", 0xff));
        addColor(new LegoColor(484, 38, "Dark_Orange", "Dark Orange", "#A95500", "#333333", 0xff));
        addColor(new LegoColor(503, 103, "Very_Light_Gray", "Light Grey", "#E6E3DA", "#333333", 0xff));
        // The first arguments stop rising from this entry on (47 follows 503), yet the order of
        // addColor calls does not change lookups, since append keeps keys sorted whatever order
        // they arrive in. The final int drops to 0x80 for these Trans_ entries.
        addColor(new LegoColor(47, 40, "Trans_Clear", "Transparent", "#FCFCFC", "#C3C3C3", 0x80));
        addColor(new LegoColor(40, 111, "Trans_Black", "Transparent Brown", "#635F52", "#171316", 0x80));
        addColor(new LegoColor(36, 41, "Trans_Red", "Transparent Red", "#C91A09", "#880000", 0x80));
        addColor(new LegoColor(38, 47, "Trans_Neon_Orange", "Transparent Fluorescent Reddish Orange", "#FF800D", "#BD2400", 0x80));
        addColor(new LegoColor(57, 182, "Trans_Orange", "Trans Bright Orange", "#F08F1C", "#A45C28", 0x80));
        addColor(new LegoColor(54, 157, "Trans_Neon_Yellow", "Transparent Fluorescent Yellow", "#DAB000", "#C3BA3F", 0x80));
        addColor(new LegoColor(46, 44, "Trans_Yellow", "Transparent Yellow", "#F5CD2F", "#8E7400", 0x80));
        addColor(new LegoColor(42, 49, "Trans_Neon_Green", "Transparent Fluorescent Green", "#C0FF00", "#84C300", 0x80));
        addColor(new LegoColor(35, 311, "Trans_Bright_Green", "Transparent Bright Green", "#56E646", "#9DA86B", 0x80));
        addColor(new LegoColor(34, 48, "Trans_Green", "Transparent Green", "#237841", "#1E6239", 0x80));
        addColor(new LegoColor(33, 43, "Trans_Dark_Blue", "Transparent Blue", "#0020A0", "#000064", 0x80));
        addColor(new LegoColor(41, 143, "Trans_Medium_Blue", "Transparent Fluorescent Blue", "#559AB7", "#196973", 0x80));
        addColor(new LegoColor(43, 42, "Trans_Light_Blue", "Transparent Light Blue", "#AEE9EF", "#72B3B0", 0x80));
        addColor(new LegoColor(39, 229, "Trans_Very_Light_Blue", "Transparent Light Bluish Green", "#C1DFF0", "#85A3B4", 0x80));
        addColor(new LegoColor(44, 236, "Trans_Light_Purple", "Transparent Bright Reddish Lilac", "#96709F", "#5A3463", 0x80));
        addColor(new LegoColor(52, 126, "Trans_Purple", "Transparent Bright Bluish Violet", "#A5A5CB", "#280025", 0x80));
        addColor(new LegoColor(37, 113, "Trans_Dark_Pink", "Transparent Medium Reddish Violet", "#DF6695", "#A32A59", 0x80));
        addColor(new LegoColor(45, 230, "Trans_Pink", "Transparent Bright Pink", "#FC97AC", "#A8718C", 0x80));
        // In this block several entries share a second argument: 187 appears twice and 147 three
        // times, while every first argument in the table stays distinct.
        addColor(new LegoColor(334, 299, "Chrome_Gold", "Warm Gold Drum Lacq", "#BBA53D", "#BBB23D", 0xff));
        addColor(new LegoColor(383, 298, "Chrome_Silver", "Cool Silver Drum Lacq", "#E0E0E0", "#A4A4A4", 0xff));
        addColor(new LegoColor(60, 187, "Chrome_Antique_Brass", "Metallic Earth Orange", "#645A4C", "#281E10", 0xff));
        addColor(new LegoColor(64, 187, "Chrome_Black", "Metallic Black", "#1B2A34", "#595959", 0xff));
        addColor(new LegoColor(61, 185, "Chrome_Blue", "Metallic Bright Blue", "#6C96BF", "#202A68", 0xff));
        addColor(new LegoColor(62, 147, "Chrome_Green", "Metallic Dark Green", "#3CB371", "#007735", 0xff));
        addColor(new LegoColor(63, 147, "Chrome_Pink", "Metallic Bright Red", "#AA4D8E", "#6E1152", 0xff));
        addColor(new LegoColor(183, 183, "Pearl_White", "Metallic White", "#F2F3F2", "#333333", 0xff));
        addColor(new LegoColor(150, 150, "Pearl_Very_Light_Gray", "Metallic Light Grey", "#BBBDBC", "#333333", 0xff));
        // This entry's second argument, 179, equals the first argument of Flat_Silver on the next
        // line, so numbers from the two int columns must not be compared or swapped.
        addColor(new LegoColor(135, 179, "Pearl_Light_Gray", "Silver flip/flop", "#9CA3A8", "#333333", 0xff));
        addColor(new LegoColor(179, 131, "Flat_Silver", "Silver", "#898788", "#333333", 0xff));
        addColor(new LegoColor(148, 148, "Pearl_Dark_Gray", "Metallic Dark Grey", "#575857", "#333333", 0xff));
        addColor(new LegoColor(137, 145, "Metal_Blue", "Sand Blue Metallic", "#5677BA", "#333333", 0xff));
        addColor(new LegoColor(142, 127, "Pearl_Light_Gold", "Gold", "#DCBE61", "#333333", 0xff));
        addColor(new LegoColor(297, 297, "Pearl_Gold", "Warm Gold", "#CC9C2B", "#333333", 0xff));
        addColor(new LegoColor(178, 147, "Flat_Dark_Gold", "Metallic Sand Yellow", "#B4883E", "#333333", 0xff));
        addColor(new LegoColor(134, 139, "Copper", "Copper", "#964A27", "#333333", 0xff));
        addColor(new LegoColor(80, 315, "Metallic_Silver", "Silver Metallic", "#A5A9B4", "#333333", 0xff));
        addColor(new LegoColor(81, 200, "Metallic_Green", "Lemon Metallic", "#899B5F", "#333333", 0xff));
        addColor(new LegoColor(82, 316, "Metallic_Gold", "Titanium Metallic", "#DBAC34", "#333333", 0xff));
        addColor(new LegoColor(83, 149, "Metallic_Black", "Metallic Black", "#1A2831", "#333333", 0xff));
        addColor(new LegoColor(87, 309, "Metallic_Dark_Gray", "Metalized Silver", "#6D6E5C", "#333333", 0xff));
        // Only four entries carry a final int other than 0xff or 0x80: this one with 0xe0, the two
        // Glow_In_Dark entries below with 0xfa, and Trans_Black_IR_Lens with 0xc8.
        addColor(new LegoColor(79, 20, "Milky_White", "Nature", "#FFFFFF", "#C3C3C3", 0xe0));
        addColor(new LegoColor(21, 294, "Glow_In_Dark_Opaque", "Phosphorescent Green", "#E0FFB0", "#A4C374", 0xfa));
        addColor(new LegoColor(294, 50, "Glow_In_Dark_Trans", "Phosphorescent White", "#BDC6AD", "#818A71", 0xfa));
        // The three Glitter_Trans_ entries keep the 0x80 final int of the Trans_ block, while
        // Speckle_Black_Gold after them uses 0xff.
        addColor(new LegoColor(114, 114, "Glitter_Trans_Dark_Pink", "Tr. Medium Reddish-Violet w. Glitter 2%", "#DF6695", "#9A2A66", 0x80));
        addColor(new LegoColor(117, 117, "Glitter_Trans_Clear", "Transparent Glitter", "#FFFFFF", "#C3C3C3", 0x80));
        addColor(new LegoColor(129, 129, "Glitter_Trans_Purple", "Tr. Bright Bluish Violet w. Glitter 2%", "#640061", "#280025", 0x80));
        addColor(new LegoColor(133, 132, "Speckle_Black_Gold", "Black Glitter", "#000000", "#DBAC34", 0xff));
        // Trans_Black_IR_Lens is the only entry whose name begins with Trans_ and whose final int
        // is not 0x80.
        addColor(new LegoColor(32, 109, "Trans_Black_IR_Lens", "Black IR", "#000000", "#333333", 0xc8));
    }

    /**
     * The key is read from the built entry through getLdrawId, so the table is keyed by that value
     * rather than by where an entry sits in the constructor.
     */
    private void addColor(LegoColor legoColor) {
        // append is a fast path for a key larger than every stored key; otherwise it does a sorted
        // insert, and an equal key overwrites the earlier value. Example: adding keys 5 and then 2
        // still leaves the array ordered 2, 5.
        colors.append(legoColor.getLdrawId(), legoColor);
    }

    /**
     * Reaches the table through getInstance, so the first lookup also builds it; the argument must
     * be the same kind of number that getLdrawId returns.
     */
    public static LegoColor getColor(int color) {
        // SparseArray.get returns null for a key with no entry, so callers get null rather than an
        // exception for an unknown color id.
        return getInstance().colors.get(color);
    }

}
