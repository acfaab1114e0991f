// Stand-in for Paper 1.21's org.bukkit.Material: the materials the plug-in names, plus a few common ones
// for tests and runs; whether each is a block, and its max stack size.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Holds only the constants listed, so valueOf throws IllegalArgumentException for any other name
 * Bukkit has, such as SAND.
 */
public enum Material {
    AIR(true, 64),
    // blocks
    BARRIER(true, 64), BEACON(true, 64), BOOKSHELF(true, 64), CHEST(true, 64), COMPARATOR(true, 64),
    CYAN_STAINED_GLASS_PANE(true, 64), LIME_STAINED_GLASS_PANE(true, 64), RED_STAINED_GLASS_PANE(true, 64),
    DAYLIGHT_DETECTOR(true, 64), END_ROD(true, 64), GLASS(true, 64), HOPPER(true, 64), IRON_BARS(true, 64),
    LADDER(true, 64), LIME_CONCRETE(true, 64), RED_CONCRETE(true, 64), LODESTONE(true, 64), NOTE_BLOCK(true, 64),
    OAK_SLAB(true, 64), PISTON(true, 64), QUARTZ_PILLAR(true, 64), QUARTZ_SLAB(true, 64),
    SMOOTH_QUARTZ_SLAB(true, 64), SPAWNER(true, 64), TNT(true, 64), STONE(true, 64), DIRT(true, 64),
    COBBLESTONE(true, 64), OAK_LOG(true, 64), OAK_PLANKS(true, 64), GOLD_BLOCK(true, 64), DIAMOND_BLOCK(true, 64),
    OBSIDIAN(true, 64), STONE_BRICKS(true, 64),
    // items
    ALLAY_SPAWN_EGG(false, 64), ARMOR_STAND(false, 16), ARROW(false, 64), BLAZE_POWDER(false, 64), BOOK(false, 64),
    CLOCK(false, 64), COMPASS(false, 64), CYAN_DYE(false, 64), ECHO_SHARD(false, 64), ENCHANTED_BOOK(false, 1),
    ENDER_PEARL(false, 16), EXPERIENCE_BOTTLE(false, 64), GRAY_DYE(false, 64), ITEM_FRAME(false, 64),
    LIME_DYE(false, 64), NAME_TAG(false, 64), PAPER(false, 64), RECOVERY_COMPASS(false, 64), SLIME_BALL(false, 64),
    SPYGLASS(false, 1), SUGAR(false, 64), WRITABLE_BOOK(false, 1), POTION(false, 1), SPLASH_POTION(false, 1),
    LINGERING_POTION(false, 1), DIAMOND(false, 64), EMERALD(false, 64), IRON_INGOT(false, 64), GOLD_INGOT(false, 64),
    NETHER_STAR(false, 64), STICK(false, 64), BLAZE_ROD(false, 64), REDSTONE(false, 64), DIAMOND_SWORD(false, 1);

    private final boolean block;
    private final int maxStack;

    Material(boolean block, int maxStack) {
        this.block = block;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }

    public String translationKey() {
        return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(name() + " is not a block");
        return new BlockData(this, "");
    }
}
