// Stand-in for Paper 1.21's org.bukkit.ChatColor: only stripColor, which removes legacy colour codes.
package org.bukkit;

public enum ChatColor {
    RESET;

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }
}
