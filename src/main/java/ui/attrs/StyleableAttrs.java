package ui.attrs;

// Attribute resource id arrays for styleable lookups.
public abstract class StyleableAttrs {
    /**
     * Each array lists attribute ids in ascending order; callers index into it by position, so
     * inserting or reordering an id shifts every later index.
     */
    public static final int[] colorStateListItemAttrs = {
            16843173,
            16843551,
            16844359,
            2130903084,
            2130903624
    };

    public static final int[] fontFamilyAttrs = {
            2130903526,
            2130903527,
            2130903528,
            2130903529,
            2130903530,
            2130903531,
            2130903532
    };

    /**
     * Values starting 1684 and those starting 2130 come from different id ranges, and the
     * ascending order keeps the smaller range first.
     */
    public static final int[] fontFamilyFontAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903524,
            2130903533,
            2130903534,
            2130903535,
            2130904180
    };

    public static final int[] gradientColorAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * The first id here also opens colorStateListItemAttrs; each array is a separate lookup, so sharing an id
     * is allowed.
     */
    public static final int[] gradientColorItemAttrs = {
            16843173,
            16844052
    };
}
