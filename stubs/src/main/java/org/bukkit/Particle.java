// Stand-in for Paper 1.21's org.bukkit.Particle: the particle types the plug-in names, and dust options.
package org.bukkit;

public enum Particle {
    DUST, END_ROD, FLAME, SOUL_FIRE_FLAME, HAPPY_VILLAGER, WITCH, ENCHANT, NOTE, HEART, TOTEM_OF_UNDYING,
    ENCHANTED_HIT, GLOW, FLASH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
