/*
 * Holds the plugin's shared Adventure text colors as constants: six base shades, then four role
 * colors for message kinds, two of which reuse base shades.
 */
package VelviNor.Logix.pedestals;

import net.kyori.adventure.text.format.TextColor;

public final class ColorPalette {
    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private ColorPalette() {}
    
    public static final TextColor DEEP_SEA = TextColor.color(0x0D1B2A);
    public static final TextColor DIM_SEA = TextColor.color(0x1B263B);
    public static final TextColor MIST_DARK = TextColor.color(0x415A77);
    public static final TextColor MIST_SOFT = TextColor.color(0x778DA9);
    public static final TextColor MIST_VAPOR = TextColor.color(0xE0E1DD);
    public static final TextColor SEA_FOAM = TextColor.color(0x52B788);

    /**
     * SUCCESS and INFO alias base shades, so changing SEA_FOAM or MIST_DARK recolors them too.
     */
    public static final TextColor SUCCESS = SEA_FOAM;
    public static final TextColor INFO = MIST_DARK;
    public static final TextColor WARN = TextColor.color(0x8D99AE);
    public static final TextColor ERROR = TextColor.color(0xD90429);
}
