// Stand-in for Paper 1.21's org.bukkit.Color: an ARGB colour.
package org.bukkit;

/**
 * Masks RGB to 24 bits and checks no range, where Bukkit's factories throw.
 */
public final class Color {
    private final int alpha;
    private final int rgb;

    private Color(int alpha, int rgb) {
        this.alpha = alpha;
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) { return new Color(255, rgb); }
    public static Color fromARGB(int a, int r, int g, int b) { return new Color(a, (r << 16) | (g << 8) | b); }
    public int asRGB() { return rgb; }
    public int getAlpha() { return alpha; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.alpha == alpha && c.rgb == rgb; }
    @Override public int hashCode() { return alpha * 31 + rgb; }
    @Override public String toString() { return String.format("#%06X", rgb); }
}
